/*
 * Gives the spell looks shared fade and lifetime factors, direction and hand anchors, ground
 * snapping, tapered lines and circular arcs.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class SpellArt {
	static final Vec3 UP=new Vec3(0,1,0);
	static double exit(ArtsFrame f){return f.ending?1-ArtsGeometry.smooth(f.endProgress):1;}
	/**
	 * Gives the lifetime fraction clamped to 0..1, with the divisor held at 1 or more so that a
	 * zero duration never divides by zero; age 10 of 40 gives 0.25.
	 */
	static double life(ArtsFrame f){return Math.clamp(f.age/Math.max(1,f.e.duration()),0.0,1.0);}
	static Vec3 direction(ArtsFrame f){Vec3 d=f.e.vector();if(d.lengthSqr()<1e-4)d=f.owner==null?new Vec3(0,0,1):f.owner.getLookAngle();return d.normalize();}
	/**
	 * Anchors the hand 1.25 above the caster, 0.34 to the side of the horizontal look and 0.6
	 * ahead along it.
	 */
	static Vec3 hand(ArtsFrame f){Vec3 d=f.owner==null?new Vec3(0,0,1):f.owner.getLookAngle();return f.caster.add(-d.z*0.34,1.25,d.x*0.34).add(d.scale(0.6));}
	/**
	 * Snaps the offset point to the ground height plus 0.07 in world space, then returns it
	 * relative to the camera.
	 */
	static Vec3 groundAt(ArtsFrame f,double x,double z){Vec3 world=f.world(f.origin).add(x,0,z);return new Vec3(world.x,ArtsGeometry.ground(world.x,world.y,world.z)+0.07,world.z).subtract(f.camera);}
	static void line(VertexConsumer v,Matrix4f m,List<Vec3> p,double w,int c,double a,double s){ArtsGeometry.tube(v,m,p,6,t->w*Math.pow(Math.sin(Math.PI*t),0.45),t->a,c,s,2);}
	static List<Vec3> arc(Vec3 c,Vec3 axis,double radius,double start,double sweep,int segments){Vec3 u=ArtsGeometry.perpendicular(axis),w=axis.cross(u);ArrayList<Vec3> out=new ArrayList<>();for(int i=0;i<=segments;i++){double a=start+sweep*i/segments;out.add(c.add(u.scale(Math.cos(a)*radius)).add(w.scale(Math.sin(a)*radius)));}return out;}
	private SpellArt(){}
}
