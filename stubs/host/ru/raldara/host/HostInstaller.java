/*
 * Host stand-in for the phone's package installer (named in robolectric.properties): Robolectric
 * answers a committed session at once and without a status, while a phone's installer seals the
 * session and answers later with its id and status. A session committed here is sealed and waits
 * until answer() gives it the installer's outcome.
 */
package ru.raldara.host;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PackageInstaller.Session.class)
public class HostInstaller extends ShadowPackageInstaller.ShadowSession {
    private static final Map<Integer, IntentSender> COMMITTED = new TreeMap<>();

    @Implementation
    @Override
    protected void commit(IntentSender receiver) {
        int id = ReflectionHelpers.getField(this, "sessionId");
        PackageInstaller.SessionInfo info = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(this, "shadowPackageInstaller"), "getSessionInfo", ClassParameter.from(int.class, id));
        info.sealed = true;
        synchronized (COMMITTED) {
            COMMITTED.put(id, receiver);
        }
    }

    @Resetter
    public static void forget() {
        synchronized (COMMITTED) {
            COMMITTED.clear();
        }
    }

    /** Answers every committed session as installed or failed; returns the sessions answered. */
    public static List<Integer> answer(Context context, boolean installed) throws IntentSender.SendIntentException {
        List<Integer> answered = new ArrayList<>();
        synchronized (COMMITTED) {
            for (Map.Entry<Integer, IntentSender> session : COMMITTED.entrySet()) {
                session.getValue().sendIntent(context, 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getKey())
                        .putExtra(PackageInstaller.EXTRA_STATUS, installed
                                ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE), null, null);
                answered.add(session.getKey());
            }
            COMMITTED.clear();
        }
        return answered;
    }
}
