/*
 * Shows the player's current rank and, for the next rank, progress toward existence points,
 * insight and any transcendence requirement, reading every value each frame from client-side
 * caches. init() lays out a centred panel and creates the titles, advance and back buttons.
 * render() then rewrites the advance button's label, enabled state and tooltip on every frame, so
 * it tracks the cached values as they change. Pressing advance sends a RANK_UP action naming the
 * next rank; closing returns to the parent screen.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.magic.progression.RankProgression;
import dev.arcana.magic.rebirth.client.RebirthClient;
import dev.arcana.magic.titles.client.TitlesScreen;
import dev.arcana.text.ArcanaText;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Compact client rank-up screen; advancing sends a rank-up request to the server. */
public final class RankScreen extends Screen {
	private final Screen parent;
	/**
	 * Panel bounds computed in init() and read by render() and progress() for all placement.
	 */
	private int x,y,w,h;
	private ArcanaButton buy;

	public RankScreen(final Screen parent){super(Component.translatable("arcana.screen.ranks.title"));this.parent=parent;}

	@Override
	protected void init(){
		// Panel is at most 350×224 with at least 8 px of margin on each side; a 300-px-wide screen
		// gives w = 284 and x = 8.
		w=Math.min(350,width-16);
		h=Math.min(224,height-16);
		x=(width-w)/2;
		y=(height-h)/2;
		addRenderableWidget(new ArcanaButton("rank.titles",Component.translatable("arcana.screen.ranks.titles"),x+w-82,y+10,68,22,"",()->false,()->minecraft.setScreen(new TitlesScreen(this))));
		buy=addRenderableWidget(new ArcanaButton("rank.buy",Component.translatable("arcana.screen.ranks.advance"),x+12,y+h-36,w-100,24,"reserve",()->false,()->{
			// The next rank is worked out from the cached index at click time. At the highest rank
			// the index is out of range and no request is sent.
			final int next=(int)MagicClient.INSTANCE.number("rankIndex")+1;
			if(next<MagicCatalog.Rank.values().length)MagicClient.INSTANCE.send(MagicPackets.Action.RANK_UP,MagicCatalog.Rank.values()[next].name());
		}));
		addRenderableWidget(new ArcanaButton("back",Component.translatable("arcana.screen.ranks.back"),x+w-82,y+h-36,70,24,"",()->false,this::onClose));
	}

	/**
	 * Back and Escape both lead here, returning to the screen that opened this one.
	 */
	@Override public void onClose(){minecraft.setScreen(parent);}
	@Override public boolean isPauseScreen(){return false;}
	/**
	 * Left empty because render() draws its own dimming fill over the whole screen.
	 */
	@Override public void renderBackground(final GuiGraphics g,final int mx,final int my,final float partial){}

	@Override
	public void render(final GuiGraphics g,final int mx,final int my,final float partial){
		final MagicClient data=MagicClient.INSTANCE;
		final int current=(int)data.number("rankIndex"),ep=(int)data.number("ep"),insight=(int)data.number("knowledge");
		g.fill(0,0,width,height,0xA8090710);
		ArcanaDraw.bookFrame(g,x,y,w,h);
		// Compact layout applies when the panel is shorter than 210, which happens on screens
		// under 226 pixels tall.
		final boolean compact=h<210;
		ArcanaDraw.text(g,Component.translatable("arcana.screen.ranks.heading"),x+14,y+14,0xFFDBC18A);
		ArcanaDraw.text(g,Component.translatable("arcana.screen.ranks.current",ArcanaText.rank(RankProgression.rank(current))),x+14,y+31,0xFF99929F);
		final int centerY=y+(compact?62:73),radius=compact?18:25;
		// The seal's rotation comes from wall-clock time, so it keeps turning regardless of game
		// ticks.
		ArcanaDraw.seal(g,x+48,centerY,radius,0xFFDBC18A,(double)System.nanoTime()/1_000_000_000D*0.12D);
		ArcanaDraw.icon(g,"reserve",x+36,centerY-12,24,0xFFDBC18A);
		// The last Rank constant is the highest rank, so from it there is nothing left to buy.
		if(current>=MagicCatalog.Rank.values().length-1){
			ArcanaDraw.text(g,Component.translatable("arcana.screen.ranks.attained",ArcanaText.rank(RankProgression.rank(current))),x+87,centerY-4,0xFFDBC18A);
			ArcanaDraw.text(g,Component.translatable("arcana.screen.ranks.highest"),x+14,y+(compact?99:122),0xFFB29AE8);
			buy.active=false;
			buy.setMessage(Component.translatable("arcana.screen.ranks.highest_button"));
			buy.setTooltip(null);
		}else{
			final MagicCatalog.Rank next=MagicCatalog.Rank.values()[current+1];final int cost=RankProgression.cost(next);
			final int transcends=(int)RebirthClient.number("transcends");
			final boolean souls=next.transcendences>0;
			ArcanaDraw.text(g,Component.translatable("arcana.screen.ranks.next"),x+87,centerY-13,0xFF99929F);
			ArcanaDraw.text(g,ArcanaText.rank(next),x+87,centerY+3,0xFFDBC18A);
			// Row spacing is 20 or 24 when compact and 24 or 32 otherwise, with the smaller step
			// used when a third transcendence row must fit.
			final int step=compact?souls?20:24:souls?24:32,epY=y+(compact?85:souls?104:111),insightY=epY+step;
			progress(g,Component.translatable("arcana.screen.ranks.existence"),Component.translatable("arcana.screen.ranks.ep_progress",count(ep),count(next.ep)),epY,(double)ep/next.ep,ep>=next.ep);
			progress(g,Component.translatable("arcana.screen.ranks.insight"),Component.literal(count(insight)+" / "+count(cost)),insightY,(double)insight/cost,insight>=cost);
			if(souls){
				// Drawn only when the next rank needs transcendences, so the ratio's divisor here
				// is always positive.
				progress(g,Component.translatable("arcana.screen.ranks.transcendences"),Component.literal(transcends+" / "+next.transcendences),insightY+step,(double)transcends/next.transcendences,transcends>=next.transcendences);
			}else if(!compact){
				ArcanaDraw.text(g,Component.translatable("arcana.screen.ranks.kept"),x+14,y+h-56,0xFF99929F);
			}
			buy.setMessage(Component.translatable("arcana.screen.ranks.attain",ArcanaText.rank(next)));
			// Enabled only when existence points, insight and transcendences all meet the next
			// rank's thresholds, the same checks that colour the bars as ready.
			buy.active=ep>=next.ep&&insight>=cost&&transcends>=next.transcendences;
			buy.setTooltip(Tooltip.create(souls?Component.translatable("arcana.screen.ranks.requires_transcendences",count(next.ep),String.valueOf(next.transcendences),count(cost)):Component.translatable("arcana.screen.ranks.requires",count(next.ep),count(cost))));
		}
		super.render(g,mx,my,partial);
	}

	/**
	 * Formats with grouping separators under Locale.ROOT, e.g. 12345 becomes "12,345", independent
	 * of the user's locale.
	 */
	private static String count(final long value){return String.format(Locale.ROOT,"%,d",value);}
	/**
	 * Draws the label on the left, the value right-aligned 14 px from the panel edge, and a 3-px
	 * bar 13 px below, all in the ready colour once the requirement is met.
	 */
	private void progress(final GuiGraphics g,final Component name,final Component value,final int top,final double amount,final boolean ready){ArcanaDraw.text(g,name,x+14,top,0xFF99929F);ArcanaDraw.text(g,value,x+w-14-font.width(value),top,ready?0xFFB29AE8:0xFFE4DDD3);ArcanaDraw.bar(g,x+14,top+13,w-28,3,amount,ready?0xFFB29AE8:0xFF6E5A43);}
}
