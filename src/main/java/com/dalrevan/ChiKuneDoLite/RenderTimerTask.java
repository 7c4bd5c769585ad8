package com.dalrevan.ChiKuneDoLite;

import java.util.TimerTask;

/**
 * On each timer tick, asks the view to render, but only while the game is not over, runState is 2
 * and a game exists.
 */
final class RenderTimerTask extends TimerTask {
   final GameRenderer owner;

   RenderTimerTask(GameRenderer owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(!this.owner.gameOver) {
         if(this.owner.runState == 2) {
            if(this.owner.game != null) {
               // The view may not be set yet; in that case this tick is skipped.
               if(ChiKuneDo.gameView == null) {
                  return;
               }

               ChiKuneDo.gameView.requestRender();
            }

         }
      }
   }
}
