/*
 * Holds a target, an int argument and a kind so that one call can run later as a Runnable. Kind 0
 * calls applyState with the argument on a Preconditions target; any other kind starts settling a
 * SideSheetBehavior's view using the argument.
 */
package unnamed;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class DeferredCall implements Runnable {
   public final int kind;
   public final Object target;
   public final int argument;

   /**
    * The parameters arrive in the order target, argument, kind, which differs from the field
    * order.
    */
   public DeferredCall(Object target, int argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0:
            ((Preconditions)this.target).applyState(this.argument);
            break;
         default:
            SideSheetBehavior sideSheetBehavior = (SideSheetBehavior)this.target;
            View view = sideSheetBehavior.viewRef.get();
            // When viewRef yields no view, the run does nothing.
            if (view != null) {
               sideSheetBehavior.startSettling(view, this.argument, false);
            }
      }
   }
}
