/*
 * Host stand-in: the application Robolectric creates for the tests and the start launcher (named in
 * robolectric.properties), playing the phone's part that the app can't make itself. It registers
 * the AndroidKeyStore stand-in, reports an online Wi-Fi network (unmetered, with the INTERNET
 * capability), gives the installed app the certificate of the key the build signs its releases with
 * (target/release/key.jks), as an installed app carries its own, with the person's leave to install
 * its updates, and starts the cabinet server stand-in at BuildConfig.TEST_BASE_URL, back at its
 * accounts file each run (unless another run already serves there).
 */
package ru.raldara.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.raldara.cabinet.BuildConfig;
import ru.raldara.server.CabinetServer;

public class HostApplication extends Application {
    /** The phone goes online (Wi-Fi with INTERNET) or offline (Wi-Fi without it). */
    public static void online(Context context, boolean internet) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaced each run, so the provider's classes are those of this run's class loader.
        Security.removeProvider(HostKeyStore.NAME);
        Security.addProvider(new HostKeyStore());
        online(this, true);
        try (InputStream store = new FileInputStream("target/release/key.jks")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(store, "cabinet".toCharArray());
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                    new Signature[]{new Signature(keys.getCertificate("release").getEncoded())};
        } catch (Exception error) {
            throw new IllegalStateException("The build's release key is missing", error);
        }
        shadowOf(getPackageManager()).setCanRequestPackageInstalls(true);
        if (BuildConfig.TEST_BASE_URL.isEmpty()) return;
        try {
            CabinetServer.start(URI.create(BuildConfig.TEST_BASE_URL), new File("stubs/server/accounts.json"),
                    new File(System.getProperty("cabinet.releases", "target/releases"))).reset();
        } catch (BindException taken) {
            // Another start already serves this address: this run is a second phone on it.
        } catch (Exception error) {
            throw new IllegalStateException("The cabinet server stand-in did not start", error);
        }
    }
}
