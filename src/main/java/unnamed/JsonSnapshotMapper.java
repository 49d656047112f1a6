/*
 * Function1 whose behaviour is chosen by kind. Kind 0 turns a Snapshot into a copy in phase
 * CAR_INFO, with car name, brand and model read from the held JSON object. Any other kind turns a
 * key string into "key=value", reading the value for that key from the same JSON.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import org.json.JSONObject;

public final class JsonSnapshotMapper implements Function1 {
    public final int kind;
    public final JSONObject json;

    public JsonSnapshotMapper(JSONObject json, int kind) {
        super();
        this.kind = kind;
        this.json = json;
    }

    @Override
    public final Object invoke(Object arg0) {
        switch (this.kind) {
            case 0: {
                final Snapshot snapshot = (Snapshot) arg0;
                Checks.checkNotNull(snapshot, "it");
                final String carName = this.json.optString("HUName");
                Checks.checkNotNullExpressionValue(carName, "optString(...)");
                final String carBrand = this.json.optString("carBrand");
                Checks.checkNotNullExpressionValue(carBrand, "optString(...)");
                final String carModel = this.json.optString("carModel");
                Checks.checkNotNullExpressionValue(carModel, "optString(...)");
                // The mask 8388550 is 0x7FFFC6, so only bits 0x1, 0x8, 0x10 and 0x20 are clear.
                // Phase, carName, carBrand and carModel therefore take the values passed here, and
                // every other field keeps the snapshot's value, so the null arguments are ignored.
                return Snapshot.copy(snapshot, AppPhase.CAR_INFO, null, carName, carBrand, carModel, null, null, null, false, 0L, 0L, 0L, 0L, null, 0, 0, null, null, null, 0, null, 8388550);
            }
            default: {
                StringBuilder builder = new StringBuilder().append((String) arg0).append('=');
                Object value = this.json.opt((String) arg0);
                // opt returns null for a missing key and StringBuilder appends that as "null", so
                // an absent "speed" key yields "speed=null".
                return builder.append(value).toString();
            }
        }
    }
}
