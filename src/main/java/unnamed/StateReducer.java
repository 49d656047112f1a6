package unnamed;

import java.util.Arrays;

// One class serves several functions; kind selects which one runs.
public final class StateReducer extends Action implements Function1 {
   /**
    * Set once at construction. Values outside 0–17 all reach the default branch, which sets phase
    * ENDED just as 18 does.
    */
   public final int kind;
   public static final StateReducer VERSION_REQUEST = new StateReducer(0);
   public static final StateReducer AUDIO_CONFIG = new StateReducer(1);
   public static final StateReducer DEVICE_INFO = new StateReducer(2);
   public static final StateReducer HEX_BYTE_A = new StateReducer(3);
   public static final StateReducer PERMISSION_DENIED = new StateReducer(4);
   public static final StateReducer CLEAR_ERROR = new StateReducer(5);
   public static final StateReducer LIMIT_REACHED = new StateReducer(6);
   public static final StateReducer NOT_IN_ALLOWLIST = new StateReducer(7);
   public static final StateReducer SET_VIDEO = new StateReducer(8);
   public static final StateReducer INCREMENT_COUNT = new StateReducer(9);
   public static final StateReducer LICENCE_STATUS = new StateReducer(10);
   public static final StateReducer CONNECTING = new StateReducer(11);
   public static final StateReducer OFF = new StateReducer(12);
   public static final StateReducer LOG_MESSAGE = new StateReducer(13);
   public static final StateReducer QUOTED_VALUE = new StateReducer(14);
   public static final StateReducer HEX_BYTE_B = new StateReducer(15);
   public static final StateReducer HEX_BYTE_C = new StateReducer(16);
   public static final StateReducer USB_REFUSED = new StateReducer(17);
   public static final StateReducer ENDED = new StateReducer(18);

   public StateReducer(int var1) {
      super();
      this.kind = var1;
   }

   // Snapshot.copy$default keeps every field whose bit is set in the mask.
   @Override
   public Object invoke(Object p1) {
      switch (this.kind) {
         case 0: {
            MessageBuilder builder = (MessageBuilder)p1;
            Checks.checkNotNullParameter(builder, "$this$msg");
            // Field 1 is written twice, first with a nested 13, then with a nested 10.
            MessageBuilder first = new MessageBuilder();
            first.putInt(1, 13);
            builder.putBytes(1, first.build());
            MessageBuilder second = new MessageBuilder();
            second.putInt(1, 10);
            builder.putBytes(1, second.build());
            return ProfileInstallerCommand.FOUR_INSTANCE;
         }
         case 1: {
            MessageBuilder builder = (MessageBuilder)p1;
            Checks.checkNotNullParameter(builder, "$this$msg");
            builder.putInt(1, 1);
            MessageBuilder format = new MessageBuilder();
            format.putInt(1, 16000);
            format.putInt(2, 16);
            format.putInt(3, 1);
            builder.putBytes(2, format.build());
            return ProfileInstallerCommand.FOUR_INSTANCE;
         }
         case 2: {
            MessageBuilder builder = (MessageBuilder)p1;
            Checks.checkNotNullParameter(builder, "$this$msg");
            builder.putString("Proton", 1);
            builder.putString("Saga", 2);
            builder.putString("2024", 3);
            builder.putString("harbor", 4);
            builder.putString("Harbor", 5);
            builder.putString("Harbor", 6);
            builder.putString("1", 7);
            builder.putString("0.2", 8);
            return ProfileInstallerCommand.FOUR_INSTANCE;
         }
         // The byte is formatted as two hex digits, negative values as unsigned: 300 becomes byte
         // 44 and gives "2c", and -1 gives "ff". Kinds 15 and 16 do the same.
         case 3:
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number)p1).byteValue())}, 1));
         case 4: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, "permission denied", 0, null, 7340031);
         }
         case 5: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, "", 0, null, 5242879);
         }
         case 6: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "limit", null, null, 0, "", 3932159);
         }
         // Returns a Boolean, true only for keys outside SENSITIVE_KEYS, so as a filter it keeps
         // the other keys.
         case 7: {
            String key = (String)p1;
            return !VideoStreamer.SENSITIVE_KEYS.contains(key);
         }
         case 8: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, AppPhase.VIDEO, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8388606);
         }
         // The count comes from the snapshot passed in, so framesSent 41 gives 42.
         case 9: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, it.framesSent + 1L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8386559);
         }
         case 10: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "licence", null, null, 0, null, 8126463);
         }
         case 11: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "connecting", null, null, 0, null, 8126463);
         }
         case 12: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, null, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, "off", null, null, 0, null, 8126463);
         }
         // Routes the text through AppStore as a ValueReducer of kind 1, which stores it as the
         // status text.
         case 13: {
            String st = (String)p1;
            Checks.checkNotNullParameter(st, "st");
            AppStore.INSTANCE.update(new ValueReducer(st, 1));
            return ProfileInstallerCommand.FOUR_INSTANCE;
         }
         // String concatenation turns a null input into "\"null\"".
         case 14:
            return "\"" + p1 + "\"";
         case 15:
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number)p1).byteValue())}, 1));
         case 16:
            return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number)p1).byteValue())}, 1));
         case 17: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, AppPhase.ERROR, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, "USB connection refused. Unplug and replug the cable.", 4194302);
         }
         default: {
            Snapshot it = (Snapshot)p1;
            Checks.checkNotNullParameter(it, "it");
            return Snapshot.copy$default(it, AppPhase.ENDED, null, null, null, null, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8388606);
         }
      }
   }
}
