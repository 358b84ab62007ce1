package host;

import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridalia.api.lib.PridaliaLibInterface;
import com.pridalia.api.lib.PridaliaLibInterfaceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for the terminal's payment app (com.alnolix.ingp.standalone, action
 * com.alnolix.ecrpayment.aidlservice.AidlService). It keeps the registered listener and answers
 * each request through it, computed from the request: an approval code from its contents, its
 * amount text as the authorized amount, and "APROBADA" with its type. Each request is kept in
 * {@link #requests}.
 */
public final class PaymentApp extends PridaliaLibInterface.Stub {
    public final List<JsonObject> requests = new ArrayList<>();
    private PridaliaLibInterfaceListener listener;

    @Override
    public void registerCallback(PridaliaLibInterfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void unregisterCallback(PridaliaLibInterfaceListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public void startTransaction(String configJson) {
        JsonObject request = JsonParser.parseString(configJson).getAsJsonObject();
        requests.add(request);
        JsonObject result = new JsonObject();
        result.addProperty("approvalCode", String.format("%06d", Math.floorMod(configJson.hashCode(), 1_000_000)));
        result.add("authorizedAmount", request.get("amount"));
        result.addProperty("descriptionCode", "APROBADA " + request.get("transactionType").getAsString());
        try {
            listener.onCallbackFinish(result.toString());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
