/*
 * Draws a wind crescent placed by frame state: at the hand while charging, at f.origin when part
 * is 30, and chest-high on the body otherwise. In the remaining active state it adds gust lines
 * that stream back opposite the spell direction.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** A wind crescent in front of the body, trailed by streaming gust lines while active. */
final class GaleCleaveLook implements ArtsLook {
	@Override public int passes(ArtsFrame f) { return ArtsGeometry.mask(0, 2, 14); }

	@Override public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		Vec3 dir=SpellArt.direction(f);
		Vec3 side=new Vec3(-dir.z,0,dir.x).normalize();
		// A nearly vertical dir leaves the horizontal side near zero length, so
		// ArtsGeometry.perpendicular supplies one instead.
		if(side.lengthSqr()<0.01) side=ArtsGeometry.perpendicular(dir);
		boolean impact=f.part()==30; double t=SpellArt.life(f); double end=SpellArt.exit(f);
		double a=f.presence*(f.ownView()?0.45:1.0);
		Vec3 at=f.charging()?SpellArt.hand(f):impact?f.origin:f.body.add(0,0.95,0);
		// The impact radius grows from 0.5 to 2.0 with easeOut(t); the active radius is 1.2 plus
		// 0.18 per tier, so tier 2 gives 1.56.
		double radius=f.charging()?0.5*ArtsGeometry.smooth(f.age/8.0):impact?0.5+ArtsGeometry.easeOut(t)*1.5:1.2+f.e.tier()*0.18;
		if(pass!=0) ArtsGeometry.crescent(v,m,at.add(dir.scale(0.3)),dir,ArtsGeometry.rotate(side,dir,-0.35),radius*end,pass==14?0.07:0.25,3.2,32,pass==14?0xE0FFF0:0x71B3A3,a*(impact?1-t:1),0.14);
		if(f.charging()||impact) return;
		// Frames more than 30 away draw only 3 gust lines; nearer ones draw 6 plus 2 per tier.
		int vortices=f.distance>30?3:6+f.e.tier()*2;
		for(int i=0;i<vortices;i++){double h=ArtsGeometry.hash(f.seed(),i+88);double angle=h*6.28;Vec3 center=side.scale(Math.cos(angle)*0.6).add(0,Math.sin(angle)*0.7,0);ArrayList<Vec3> p=new ArrayList<>();for(int j=0;j<=18;j++){double u=j/18.0;p.add(at.add(center.scale(1+u*0.9)).subtract(dir.scale(u*(2.5+h*2.5)+(f.ending?f.endAge*0.15:0))).add(0,ArtsGeometry.noise(f.now*0.09-u*2,i)*0.16*u,0));}SpellArt.line(v,m,p,(pass==0?0.17:0.035)*end,pass==0?0xB2CEC3:0xD0FFED,a*(pass==0?0.22:0.65),-f.now*0.2);}
	}
}
