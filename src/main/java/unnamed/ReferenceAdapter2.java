/*
 * Adapts VideoStreamer.onConnected to a two-argument Kotlin function. Only the receiver is kept;
 * the arity, owner, name and signature arguments are dropped.
 */
package unnamed;

/** A reference to VideoStreamer.onConnected(String, int) of receiver. */
public final class ReferenceAdapter2 implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final VideoStreamer receiver;

    public ReferenceAdapter2(int arity, VideoStreamer receiver, Class owner, String name, String signature) {
        super();
        this.receiver = receiver;
    }

    @Override
    public Object invoke(Object hostId, Object maxData) {
        // hostId must be a String and maxData an Integer, which is unboxed to int, so a null
        // maxData throws.
        receiver.onConnected((String) hostId, (Integer) maxData);
        return kotlin.Unit.INSTANCE;
    }
}
