/*
 * Draws 7 + 2·tier tapered shadow tendrils in a row behind an anchor: the caster while charging,
 * f.origin when part is 30, and the body otherwise. On impact the roots are thrown along
 * f.e.vector(), while height and alpha shrink by 1 - t.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** A row of curling shadow tendrils rising behind the body; on impact they are flung along the vector. */
final class ShadowReprisalLook implements ArtsLook{
	@Override public int passes(ArtsFrame f){return ArtsGeometry.mask(0,2,14);}
	/**
	 * Here side is the owner's look flattened onto the ground, and along is its horizontal
	 * perpendicular, so the tendril row runs across the view.
	 */
	@Override public void draw(int pass,VertexConsumer v,Matrix4f m,ArtsFrame f){boolean impact=f.part()==30;double end=SpellArt.exit(f),t=SpellArt.life(f),a=f.presence*(f.ownView()?0.16:1);Vec3 origin=f.charging()?f.caster:impact?f.origin:f.body;Vec3 side=f.owner==null?new Vec3(0,0,1):f.owner.getLookAngle().multiply(1,0,1).normalize();Vec3 along=new Vec3(-side.z,0,side.x);
		// Roots spread up to 0.8 either way along the row and sit 0.25 to 0.6 back; tips curl
		// inward by 45% of that offset, and the square-root sine width tapers both ends to zero.
		for(int s=0;s<7+f.e.tier()*2;s++){double h=ArtsGeometry.hash(f.seed(),s+4),along_offset=(h-0.5)*1.6;Vec3 root=origin.add(along.scale(along_offset)).subtract(side.scale(0.25+h*0.35));if(impact)root=root.add(f.e.vector().scale(ArtsGeometry.easeOut(t)*h));double height=(1.5+h*0.7)*(f.charging()?ArtsGeometry.smooth(f.age/8.0):end)*(impact?1-t:1);List<Vec3> tendril=ArtsGeometry.curve(List.of(root.add(along.scale(0.2*ArtsGeometry.noise(f.now*0.08,s))),root.add(0,height*0.35,0).subtract(side.scale(0.2)),root.add(0,height*0.8,0).add(along.scale(-along_offset*0.2)),root.add(0,height,0).add(along.scale(-along_offset*0.45))),20);ArtsGeometry.tube(v,m,tendril,7,u->(pass==14?0.012:pass==0?0.2:0.105)*Math.pow(Math.sin(u*Math.PI),0.5),u->a*(impact?1-t:1)*(pass==0?0.3:0.9),pass==14?0x9A66C6:0x120E1C,f.now*0.016+h,1.4);}
	}
}
