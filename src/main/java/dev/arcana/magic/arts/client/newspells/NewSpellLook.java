/*
 * Binds the spell look ids 1201 to 1215 to their renderers through ArtsClient.look, one renderer
 * per id.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import org.joml.Matrix4f;

public final class NewSpellLook {
	public static void register(){
		ArtsClient.look(1201,new EmberOrbitLook());
		// Ids 1202 to 1205 share one class, and each instance is built with its own id.
		for(int id=1202;id<=1205;id++)ArtsClient.look(id,new ElementalBeamLook(id));
		ArtsClient.look(1206,new DeepwoodLook());ArtsClient.look(1207,new GalacticDonutLook());
		ArtsClient.look(1208,new GaleCleaveLook());ArtsClient.look(1209,new ShadowReprisalLook());
		ArtsClient.look(1211,new MendingFamiliarLook());ArtsClient.look(1212,new MagebaneLook());
		ArtsClient.look(1213,new SpiritSphereLook());ArtsClient.look(1214,new ForfeitLook());
		ArtsClient.look(1215,new EchoSanctumLook());
		// Id 1210 uses an inline look that declares passes 2, 14 and 13 and passes every draw call
		// on to ConcordLook.draw.
		ArtsClient.look(1210,new ArtsLook(){public int passes(ArtsFrame f){return ArtsGeometry.mask(2,14,13);}public void draw(int p,VertexConsumer v,Matrix4f m,ArtsFrame f){ConcordLook.draw(p,v,m,f);}});
	}
	private NewSpellLook(){}
}
