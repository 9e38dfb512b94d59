/*
 * Draws a sphere that sits 3 above the caster while charging, follows f.flight() when part is 20,
 * and stays at f.origin otherwise. Pass 12 layers two shells, pass 14 draws orbiting arcs, and
 * pass 0 draws a projectile trail. A settled sphere pulls streaks in from each of f.e.points().
 * When part is 30, a separate burst branch draws a flash, an expanding shell and flung fragments,
 * then returns.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** A swirling sphere ringed by drifting arcs that pulls streaks in from its gathered points and bursts on impact. */
final class SpiritSphereLook implements ArtsLook {
	@Override public int passes(ArtsFrame f) { return ArtsGeometry.mask(12, 0, 14, 13); }

	@Override public void draw(int p, VertexConsumer v, Matrix4f m, ArtsFrame f) {
		boolean burst=f.part()==30,projectile=f.part()==20; double end=SpellArt.exit(f),a=f.presence,beat=SpellArt.life(f);
		Vec3 c=f.charging()?f.caster.add(0,3.0,0):projectile?f.flight():f.origin;
		// The charging radius starts at 0.3; every radius is then scaled by the exit fade.
		double r=(f.charging()?0.3+ArtsGeometry.smooth(f.age/24.0)*0.6:f.e.radius())*end;
		if(burst){
			// The flash decays as exp(-18·beat) and is already near 0.17 at beat 0.1.
			if(p==13){ArtsGeometry.glow(v,m,f.rotation,c,1.2,0xDFF9FF,a*Math.exp(-beat*18));return;}
			if(p==12)ArtsGeometry.shell(v,m,c,r*ArtsGeometry.easeOut(beat),14,32,0x5CA6E1,a*0.4*Math.pow(1-beat,2),-beat,3,beat,2,0,2.0106192982974678,(u,w)->Math.pow(Math.sin(w*Math.PI),2));
			// Each fragment's progress q spans 0.5 to 1.0 of the lifetime according to its hash,
			// so fragments finish at staggered times; directions tilt upward by 0.12 to 1.52
			// before normalizing.
			int fragments=f.distance>40?12:26;for(int i=0;i<fragments;i++){double h=ArtsGeometry.hash(f.seed(),i+800),angle=h*6.28,q=Math.clamp(beat/(0.5+h*0.5),0.0,1.0);Vec3 d=new Vec3(Math.cos(angle),0.12+ArtsGeometry.hash(f.seed(),i+830)*1.4,Math.sin(angle)).normalize();Vec3 tip=c.add(d.scale(r*(0.5+h)*ArtsGeometry.easeOut(q)));if(p==14)SpellArt.line(v,m,ArtsGeometry.curve(List.of(c,ArtsGeometry.lerp(c,tip,0.6).add(0,h*2,0),tip),17),0.13*(1-q),0xB4EAFF,a*(1-q),-q);else if(p==0)ArtsGeometry.spindle(v,m,tip.subtract(d.scale(r*0.08*(1-q))),tip,0.3*(1-q),0.5,6,h*8,0x7CB8E2,a*(1-q)*0.3);}return;}
		if(p==12){ArtsGeometry.shell(v,m,c,r,f.distance>45?12:22,f.distance>45?24:40,0x257AC8,a*0.92,f.now*-0.006,3,f.now*0.004,2,0,Math.PI,(u,w)->0.8+0.2*ArtsGeometry.noise(u*9+w*5+f.now*0.018,f.seed()));ArtsGeometry.shell(v,m,c,r*0.88,14,24,0xC0EEFF,a*0.7,f.now*0.009,2,0,1,0,Math.PI,null);}
		// Each arc cycles with its own period of 40 to 95 units of f.now, fades in and out through
		// sin(q·π), and sits at 1.008·r, just outside the shell.
		if(p==14)for(int i=0;i<(f.distance>45?7:15+f.e.tier()*3);i++){double h=ArtsGeometry.hash(f.seed(),i+122),y=f.now/(40+h*55)+h,q=y%1;Vec3 axis=new Vec3(ArtsGeometry.hash(f.seed(),i+156)-0.5,0.1+h,ArtsGeometry.hash(f.seed(),i+197)-0.5).normalize();List<Vec3> ring=SpellArt.arc(c,axis,r*1.008,y*(h<0.5?1:-1),0.5+h*1.3,22);SpellArt.line(v,m,ring,Math.min(0.075,r*0.027),0x8CDAFF,a*Math.sin(q*Math.PI)*0.85,-y);}
		if(projectile&&p==0){Vec3 d=SpellArt.direction(f);ArtsGeometry.tube(v,m,List.of(c,c.subtract(d.scale(r)),c.subtract(d.scale(r*3))),12,t->r*0.6*(1-t),t->a*0.16*(1-t),0x4D9CE3,-f.now*0.05,3);}
		// Streaks run only on a settled sphere. Each one eases in from its gathered point, which
		// is converted to camera space, and arches up by as much as 1 + 2h midway. Its tail trails
		// 0.04 of the cycle behind the head.
		if(!projectile&&!f.charging()&&!f.ending)for(int i=0;i<f.e.points().size();i++){double h=ArtsGeometry.hash(f.seed(),i+220),y=(f.now/(32+h*43)+h)%1;Vec3 from=f.e.points().get(i).subtract(f.camera),b=ArtsGeometry.lerp(from,c,ArtsGeometry.easeIn(y)).add(0,Math.sin(y*Math.PI)*(1+h*2),0);double seen=a*Math.sin(y*Math.PI);if(p==13)ArtsGeometry.glow(v,m,f.rotation,b,0.06+h*0.05,0xADDFFF,seen*0.6);if(p==14){Vec3 tail=ArtsGeometry.lerp(from,c,ArtsGeometry.easeIn(Math.max(0,y-0.04))).add(0,Math.sin(Math.max(0,y-0.04)*Math.PI)*(1+h*2),0);SpellArt.line(v,m,List.of(tail,ArtsGeometry.lerp(tail,b,0.5),b),0.03,0xC3EEFF,seen,0);}}}
}
