/*
 * Draws a turning ring of petal spindles, with a glow on pass 13. Once charging ends, frame feeds
 * FamiliarScale.update on every part except 40. The ring sits at the hand while charging and above
 * the body otherwise. When part is 40 it glides along f.e.vector(), and when part is 50 it rises
 * and fades.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** A ring of fluttering petals above the body. Linked: glides along the vector. Leaving: rises and fades. */
final class MendingFamiliarLook implements ArtsLook {
	@Override public int passes(ArtsFrame f){return ArtsGeometry.mask(5,14,13);}
	@Override public void frame(ArtsFrame f){if(!f.charging()&&f.part()!=40)FamiliarScale.update(f,f.part()==50);}
	/**
	 * Linked travel ends at t = 0.8 and arcs upward by the sine of its progress, peaking 0.7 high
	 * at t = 0.4.
	 */
	@Override public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f){boolean linked=f.part()==40,dismiss=f.part()==50;double t=SpellArt.life(f),end=dismiss?1-ArtsGeometry.smooth(t):SpellArt.exit(f),a=f.presence;Vec3 center=f.charging()?SpellArt.hand(f):f.body.add(0,0.2,0);if(linked)center=ArtsGeometry.lerp(f.origin,f.origin.add(f.e.vector()),ArtsGeometry.smooth(Math.min(1,t/0.8))).add(0,Math.sin(Math.min(1,t/0.8)*Math.PI)*0.7,0);
		if(pass==13){ArtsGeometry.glow(v,m,f.rotation,center,0.1,0xFFEABD,a*0.25*end);return;} int panels=5+f.e.tier()*2;
		// Petals are spread evenly and turn by 0.017 rad per unit of f.now; a linked ring starts
		// at radius 0.12 and only opens further after t passes 0.7.
		for(int i=0;i<panels;i++){double h=ArtsGeometry.hash(f.seed(),i+32),az=i*6.28/panels+f.now*0.017,r=(linked?0.12+0.25*ArtsGeometry.smooth((t-0.7)/0.3):0.23)*end;Vec3 root=center.add(Math.cos(az)*0.04,dismiss?t*0.7:0,Math.sin(az)*0.04),p=root.add(Math.cos(az)*r,0.12+Math.sin(f.now*(0.045+h*0.035)+az)*0.06,Math.sin(az)*r);ArtsGeometry.spindle(v,m,root,p,0.06*end,0.6,4,az,pass==5?0xE7C886:0xFFEDBA,a*end*(linked?Math.sin(t*Math.PI):0.8));}
		if(linked&&pass==14)SpellArt.line(v,m,ArtsGeometry.curve(List.of(f.origin,ArtsGeometry.lerp(f.origin,center,0.4).add(0,0.5,0),center),20),0.028,0x9DE8DB,a*Math.sin(t*Math.PI)*0.65,-t*2);}
}
