package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The terminal's services for a run: registers the named stand-ins (payment, dx8000, h10s,
 * ingenico) with Robolectric for the intents the app binds, as the terminal's own apps would be.
 */
public final class Devices {
    public static final String ALL = "payment,dx8000,h10s,ingenico";

    public final PaymentApp payment = new PaymentApp();
    public final Dx8000Service dx8000 = new Dx8000Service();
    public final H10sService h10s = new H10sService();
    public final IngenicoPrintService ingenico = new IngenicoPrintService();

    public Devices(String names) {
        List<String> wanted = Arrays.asList(names.split(","));
        if (wanted.contains("payment")) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.alnolix.ingp.standalone";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            register(new Intent("com.alnolix.ecrpayment.aidlservice.AidlService").setPackage(info.packageName), payment);
        }
        if (wanted.contains("dx8000")) {
            register(new Intent("com.usdk.apiservice").setPackage("com.usdk.apiservice"), dx8000);
        }
        if (wanted.contains("h10s")) {
            register(new Intent().setClassName("recieptservice.com.recieptservice",
                    "recieptservice.com.recieptservice.service.PrinterService"), h10s);
        }
        if (wanted.contains("ingenico")) {
            register(new Intent().setClassName("com.alnolix.apos.services",
                    "com.alnolix.apos.services.PrinterService"), ingenico);
        }
    }

    private static void register(Intent intent, IBinder service) {
        // With no explicit component, the name is built from package and action, so the connection
        // gets the action as its class name, unlike a device, which gives the declared service
        // class.
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : new ComponentName(intent.getPackage(), intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service);
    }
}
