package com.dalrevan.ChiKuneDoLite;

import app.engine.SpriteRenderer;

/**
 * The view onto the 960-wide stage: offsetX is the world x of the screen's left edge, offsetY the
 * vertical offset, and scale the world scale (8: the ground line is at scale * 81 = 648).
 */
final class Camera {
    int offsetX;
    int offsetY;
    int scale = 8;
    int targetX;
    int targetY;

    final void reset() {
        resetPosition();
        resetTarget();
        resetLimits();
        this.scale = 8;
    }

    final void resetPosition() {
        this.offsetX = 0;
        this.offsetY = 0;
    }

    final void resetTarget() {
        this.targetX = 0;
        this.targetY = 0;
    }

    /** The scroll is capped by its callers; there are no limits of its own to clear. */
    final void resetLimits() {
    }

    /** Scrolls so that x is in the middle of the screen, never left of the stage. */
    final void centerOn(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.offsetX = Math.max(0, x - SpriteRenderer.physicalWidth / 2);
    }
}
