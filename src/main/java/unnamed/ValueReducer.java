/*
 * Carries one string into a Snapshot update. invoke requires a non-null Snapshot and returns
 * Snapshot.copy with the value placed according to kind. StateReducer kind 13 builds the kind 1
 * form and posts it through AppStorage.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

// Kind 0 enters the handshake phase with the value; any other kind stores it as the status text.
public final class ValueReducer implements Function1 {
   public final String value;
   public final int kind;

   public ValueReducer(String value, int kind) {
      super();
      this.kind = kind;
      this.value = value;
   }

   @Override
   public Object invoke(Object state) {
      switch (this.kind) {
         case 0: {
            Snapshot it = (Snapshot)state;
            Checks.checkNotNullParameter(it, "it");
            // Besides the phase, the value goes in the second slot, and the mask clears one more
            // bit than the VIDEO and ENDED transitions use.
            return Snapshot.copy(it, AppPhase.HANDSHAKE, this.value, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8388602);
         }
         default: {
            Snapshot it = (Snapshot)state;
            Checks.checkNotNullParameter(it, "it");
            // Every kind other than 0 lands here, with the same slot and mask as StateReducer
            // kinds 10 to 12.
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, this.value, null, null, 0, null, 8126463);
         }
      }
   }
}
