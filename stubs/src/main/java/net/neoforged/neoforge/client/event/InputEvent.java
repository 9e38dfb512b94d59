// Stand-in for NeoForge's InputEvent: keys pressed, the mouse wheel turned, and attack/use/pick clicks about to act.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key;
        /**
         * The scan code and modifiers have no getters here; the real event has getScanCode and
         * getModifiers.
         */
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        /**
         * Only the vertical delta can be read here; the real event also gives the horizontal delta
         * and the mouse position.
         */
        private final double scrollDeltaX;
        private final double scrollDeltaY;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, double mouseX, double mouseY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }

    // The attack, use or pick-block binding fired; cancelling stops its action (the hand still swings unless told not to).
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private final boolean attack;
        /**
         * The use and pick cases are not exposed here, unlike the real isUseItem and isPickBlock.
         */
        private final boolean useItem;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand, boolean attack, boolean useItem) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
            this.attack = attack;
            this.useItem = useItem;
        }

        public void setSwingHand(boolean value) {
            handSwing = value;
        }

        public boolean shouldSwingHand() {
            return handSwing;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public boolean isAttack() {
            return attack;
        }
    }
}
