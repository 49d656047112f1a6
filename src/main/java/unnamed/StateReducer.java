/*
 * Offers one shared instance for each kind from 0 to 18, and invoke interprets its argument
 * according to that kind. Kinds 0 to 2 fill a ProtoWriter with fixed fields, and kinds 3, 15 and
 * 16 print a number as two hex digits. Kind 7 tests a key, 13 forwards a log line, 14 quotes a
 * value, and the rest map a Snapshot to a copy with a few slots given new values. The writer kinds
 * and kind 13 return Unit.
 */
package unnamed;

import java.util.Arrays;
import kotlin.Unit;

// One class serves several functions; kind selects which one runs.
public final class StateReducer implements StatusReporter {
   /**
    * Any value outside 0 to 17, not only 18, reaches the default branch and moves the snapshot to
    * AppPhase.ENDED.
    */
   public final int kind;
   public static final StateReducer SENSOR_CONFIG = new StateReducer(0);
   public static final StateReducer MIC_CONFIG = new StateReducer(1);
   public static final StateReducer DEVICE_INFO = new StateReducer(2);
   public static final StateReducer HEX_BYTE_A = new StateReducer(3);
   public static final StateReducer PERMISSION_DENIED = new StateReducer(4);
   public static final StateReducer CLEAR_ERROR = new StateReducer(5);
   public static final StateReducer LIMIT_REACHED = new StateReducer(6);
   public static final StateReducer NOT_IN_ALLOWLIST = new StateReducer(7);
   public static final StateReducer VIDEO_CHANNEL_OPEN = new StateReducer(8);
   public static final StateReducer INCREMENT_COUNT = new StateReducer(9);
   public static final StateReducer LICENCE_STATUS = new StateReducer(10);
   public static final StateReducer CONNECTING = new StateReducer(11);
   public static final StateReducer SERVER_NOT_RUNNING = new StateReducer(12);
   public static final StateReducer LOG_MESSAGE = new StateReducer(13);
   public static final StateReducer QUOTED_VALUE = new StateReducer(14);
   public static final StateReducer HEX_BYTE_B = new StateReducer(15);
   public static final StateReducer HEX_BYTE_C = new StateReducer(16);
   public static final StateReducer USB_REFUSED = new StateReducer(17);
   public static final StateReducer ENDED = new StateReducer(18);

   public StateReducer(int kind) {
      super();
      this.kind = kind;
   }

   // Snapshot.copy keeps every field whose bit is set in the mask.
   @Override
   public Object invoke(Object p1) {
      switch (this.kind) {
         // Writes two nested messages, both under field number 1 and differing only in their
         // single varint call, so the reader sees them in this order.
         case 0: {
            ProtoWriter builder = (ProtoWriter)p1;
            Checks.checkNotNullParameter(builder, "$this$msg");
            ProtoWriter first = new ProtoWriter();
            first.writeVarint(1, 13);
            builder.writeMessage(1, first.toByteArray());
            ProtoWriter second = new ProtoWriter();
            second.writeVarint(1, 10);
            builder.writeMessage(1, second.toByteArray());
            return Unit.INSTANCE;
         }
         // Writes one varint, then a nested message under number 2 whose three varint calls take
         // 16000, 16 and 1.
         case 1: {
            ProtoWriter builder = (ProtoWriter)p1;
            Checks.checkNotNullParameter(builder, "$this$msg");
            builder.writeVarint(1, 1);
            ProtoWriter format = new ProtoWriter();
            format.writeVarint(1, 16000);
            format.writeVarint(2, 16);
            format.writeVarint(3, 1);
            builder.writeMessage(2, format.toByteArray());
            return Unit.INSTANCE;
         }
         // Writes eight fixed strings; here the field number is the second argument, running from
         // 1 to 8 in call order.
         case 2: {
            ProtoWriter builder = (ProtoWriter)p1;
            Checks.checkNotNullParameter(builder, "$this$msg");
            builder.writeString("Proton", 1);
            builder.writeString("Saga", 2);
            builder.writeString("2024", 3);
            builder.writeString("harbor", 4);
            builder.writeString("Harbor", 5);
            builder.writeString("Harbor", 6);
            builder.writeString("1", 7);
            builder.writeString("0.2", 8);
            return Unit.INSTANCE;
         }
         case 3:
            // The Number is narrowed to a byte first, so 255 and -1 both print ff and 300 prints
            // 2c. Kinds 15 and 16 do exactly the same.
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number)p1).byteValue())}, 1));
         case 4: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // The only value passed that is not null, zero or false is the denial text; the mask
            // decides which slots replace fields.
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, "permission denied", 0, null, 7340031);
         }
         case 5: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // Puts an empty string in the slot kind 4 fills, and its mask clears one more bit than
            // kind 4's does.
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, "", 0, null, 5242879);
         }
         case 6: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // Sets "limit" in the status slot and puts an empty string in the slot where kind 17
            // puts its refusal message.
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "limit", null, null, 0, "", 3932159);
         }
         case 7: {
            String key = (String)p1;
            // Acts as a predicate and returns a boxed true only for keys absent from
            // VideoStreamer.SENSITIVE_KEYS.
            return !VideoStreamer.SENSITIVE_KEYS.contains(key);
         }
         case 8: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // Kind 18 passes the same mask with AppPhase.ENDED instead.
            return Snapshot.copy(it, AppPhase.VIDEO, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8388606);
         }
         case 9: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // Adds one to the framesSent of the snapshot it is given, so a count of 41 becomes 42.
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, it.framesSent + 1L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8386559);
         }
         case 10: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // Kinds 10, 11 and 12 differ only in the text ("licence", "connecting" or "off"), and
            // they use the same slot and mask as ValueReducer's default kind.
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "licence", null, null, 0, null, 8126463);
         }
         case 11: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "connecting", null, null, 0, null, 8126463);
         }
         case 12: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "off", null, null, 0, null, 8126463);
         }
         // Routes the text through AppStorage as a ValueReducer of kind 1, which stores it as the
         // status text.
         case 13: {
            String st = (String)p1;
            Checks.checkNotNullParameter(st, "st");
            AppStorage.INSTANCE.post(new ValueReducer(st, 1));
            return Unit.INSTANCE;
         }
         case 14:
            // String concatenation turns null into null inside the quotes, and quotes already in
            // the value are not escaped.
            return "\"" + p1 + "\"";
         case 15:
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number)p1).byteValue())}, 1));
         case 16:
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number)p1).byteValue())}, 1));
         case 17: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            // Sets AppPhase.ERROR together with a fixed message, in the slot that kind 6 empties.
            return Snapshot.copy(it, AppPhase.ERROR, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, "USB connection refused. Unplug and replug the cable.", 4194302);
         }
         default: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy(it, AppPhase.ENDED, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8388606);
         }
      }
   }
}
