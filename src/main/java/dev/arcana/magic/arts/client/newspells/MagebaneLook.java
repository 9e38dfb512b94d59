/*
 * Draws one of two states. When part is 40, 3 + tier needle bolts fly from f.origin along
 * f.e.vector() in staggered arcs, with glows and trail curves, and the method returns early.
 * Otherwise 3 + tier curved strands swirl at the hand along the owner's look, and pass 13 draws
 * nothing.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Needle bolts arcing from the origin along the linked vector; otherwise swirling strands at the hand. */
final class MagebaneLook implements ArtsLook {
	@Override public int passes(ArtsFrame f) { return ArtsGeometry.mask(1, 2, 14, 13); }

	@Override public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		double a=f.presence; double end=SpellArt.exit(f); double t=SpellArt.life(f);
		// Each bolt starts 0.07 of the lifetime after the one before and flies over 0.72 of it, so
		// bolt 2 at t = 0.5 has u = (0.5 - 0.14) / 0.72 = 0.5. The sin(u·π) factor makes size,
		// sideways bulge and alpha zero at both ends of the flight.
		if(f.part()==40){int count=3+f.e.tier();for(int i=0;i<count;i++){double h=ArtsGeometry.hash(f.seed(),i+52),u=Math.clamp((t-i*0.07)/0.72,0.0,1.0);Vec3 d=f.e.vector().normalize(),side=ArtsGeometry.perpendicular(d);Vec3 p=f.origin.add(f.e.vector().scale(ArtsGeometry.easeIn(u))).add(side.scale(Math.sin(u*Math.PI)*(h-0.5)*2)).add(0,Math.sin(u*Math.PI)*0.6,0);if(pass==13)ArtsGeometry.glow(v,m,f.rotation,p,0.09,0xB998FF,a*Math.sin(u*Math.PI)*0.4);else{ArtsGeometry.spindle(v,m,p.subtract(d.scale(0.25)),p,0.08*Math.sin(u*Math.PI),0.65,5,h*7,pass==1?0x4C2078:0xBF83FA,a*Math.sin(u*Math.PI));if(pass==14)SpellArt.line(v,m,ArtsGeometry.curve(List.of(f.origin,f.origin.add(side.scale(h-0.5)).add(0,0.7,0),p),16),0.024,0x9D65DF,a*Math.sin(u*Math.PI)*0.6,-u*2);}}return;}
		if(pass==13) return;
		Vec3 p=SpellArt.hand(f); Vec3 d=f.owner==null?new Vec3(0,0,1):f.owner.getLookAngle(); Vec3 side=ArtsGeometry.perpendicular(d); Vec3 up=d.cross(side);
		double grow=end*(f.charging()?ArtsGeometry.smooth(f.age/12.0):1);
		// Successive strands step 2.399963 rad around the look axis, plus up to 0.5 rad of seeded
		// jitter.
		for(int i=0;i<3+f.e.tier();i++){double az=i*2.399963+ArtsGeometry.hash(f.seed(),i)*0.5;Vec3 r=side.scale(Math.cos(az)).add(up.scale(Math.sin(az)));List<Vec3> c=ArtsGeometry.curve(List.of(p.subtract(d.scale(0.35)).add(r.scale(0.12)),p.add(r.scale(0.25*grow)),p.add(d.scale(0.42*grow)).add(r.scale(0.16*grow)),p.add(d.scale(0.65*grow))),18);SpellArt.line(v,m,c,(pass==14?0.018:0.075)*grow,pass==14?0xCFA0FF:0x492265,a*(f.ownView()?0.45:0.85),f.now*0.022+az);}
	}
}
