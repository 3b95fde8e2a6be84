package com.zenbevio.neo.stubs.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.TopicSubscriptionClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google's side of Firebase Messaging, which can't be had here: the Google Play
 * services app that hands out registration tokens, the Firebase Installations server, and FCM's
 * registration server that keeps each registration's topics (served on 127.0.0.1). The example and
 * the tests install it into the Robolectric app and start the default FirebaseApp, as the game's
 * Firebase SDK would; the Firebase Messaging library itself stays the real one.
 */
public final class GoogleServices implements AutoCloseable {
    private static final String PLAY_SERVICES = "com.google.android.gms";
    /** FCM keeps at most this many topics for one app instance and refuses more. */
    public static final int TOPIC_LIMIT = 2000;

    private static final String PROJECT = "neo-stand-in";
    private static final String API_KEY = "AIzaStandInKeyForTheLocalTestProject000";
    private static final String INSTALLATION_ID = "stand-in-installation";
    private static final String INSTALLATION_TOKEN = "stand-in-installation-token";
    private static final Pattern TOPIC_REQUEST = Pattern.compile(
            "/v1/projects/([^/]+)/registrations/([^/]+)/topicSubscriptions/([^/:]+):(subscribe|unsubscribe)");

    /** Each topic request the registration server answered, as "subscribe news" or "unsubscribe news". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The installations that Play services registered, by installation id. */
    private final Set<String> registrations = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Set<String>> topicsByRegistration = new HashMap<>();
    private final int topicLimit;
    private final HttpServer registrationServer;

    private GoogleServices(int topicLimit) throws IOException {
        this.topicLimit = topicLimit;
        registrationServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        registrationServer.createContext("/", this::answerTopicRequest);
        registrationServer.start();
    }

    /**
     * Installs Play services, the installations component and the registration server into the
     * app, and starts its default FirebaseApp with them.
     */
    public static GoogleServices install(Application app, int topicLimit) throws IOException {
        GoogleServices google = new GoogleServices(topicLimit);
        // Firebase keeps its apps and its token store in static fields, which outlive a Robolectric app.
        FirebaseApp.clearInstancesForTest();
        try {
            Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
            clearStore.setAccessible(true);
            clearStore.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        // Play services below 12.0 takes token requests as broadcasts and answers on their messenger.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = PLAY_SERVICES;
        playServices.setLongVersionCode(11_000_000);
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = PLAY_SERVICES;
        playServices.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        playServices.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ComponentName tokenReceiver = new ComponentName(PLAY_SERVICES, "TokenRequestReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(tokenReceiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(tokenReceiver, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
        app.registerReceiver(google.new TokenRequestReceiver(), new IntentFilter("com.google.iid.TOKEN_REQUEST"), Context.RECEIVER_EXPORTED);

        // The component list that Gradle's manifest merger writes, with this installations component.
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app.getPackageName();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.metaData = new Bundle();
        for (String registrar : new String[]{"com.google.firebase.FirebaseCommonKtxRegistrar",
                "com.google.firebase.datatransport.TransportRegistrar",
                "com.google.firebase.messaging.FirebaseMessagingRegistrar", InstallationsRegistrar.class.getName()}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar, "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);

        String server = "http://127.0.0.1:" + google.registrationServer.getAddress().getPort();
        TopicSubscriptionClient.setConnectionFactoryForTesting(url -> (HttpURLConnection) new URL(server + url.getFile()).openConnection());
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setProjectId(PROJECT).setApiKey(API_KEY)
                .setApplicationId("1:1000:android:0000").setGcmSenderId("1000").build());
        return google;
    }

    /** Play services' answer to a token request: a new registration token for the app. */
    private final class TokenRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent request) {
            String installation = request.getStringExtra("appid");
            registrations.add(installation);
            String token = "stand-in-registration-" + installation;
            Message answer = Message.obtain();
            answer.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .putExtra("registration_id", request.getStringExtra("kid") + token);
            try {
                request.getParcelableExtra("google.messenger", Messenger.class).send(answer);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** FCM's registration server: keeps each registration's topics, within the topic limit. */
    private void answerTopicRequest(HttpExchange exchange) throws IOException {
        Matcher request = TOPIC_REQUEST.matcher(exchange.getRequestURI().getRawPath());
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || !request.matches()) {
            status = 404;
        } else if (!PROJECT.equals(request.group(1)) || !API_KEY.equals(exchange.getRequestHeaders().getFirst("x-goog-api-key"))
                || !INSTALLATION_TOKEN.equals(exchange.getRequestHeaders().getFirst("x-goog-firebase-installations-auth"))) {
            status = 403;
        } else if (!registrations.contains(request.group(2))) {
            status = 404;
        } else {
            String topic = URLDecoder.decode(request.group(3), StandardCharsets.UTF_8);
            boolean subscribe = "subscribe".equals(request.group(4));
            synchronized (topicsByRegistration) {
                Set<String> topics = topicsByRegistration.computeIfAbsent(request.group(2), installation -> new HashSet<>());
                if (subscribe && !topics.contains(topic) && topics.size() >= topicLimit) {
                    status = 400;
                } else {
                    status = 200;
                    if (subscribe) {
                        topics.add(topic);
                    } else {
                        topics.remove(topic);
                    }
                    requests.add(request.group(4) + " " + topic);
                }
            }
        }
        byte[] body = (status == 200 ? "{}" : "{\"error\":{\"code\":" + status + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The Firebase Installations server's side: one installation with its auth token. */
    public static final class InstallationsRegistrar implements ComponentRegistrar, FirebaseInstallationsApi {
        @Override
        public List<Component<?>> getComponents() {
            return Collections.singletonList(Component.of(this, FirebaseInstallationsApi.class));
        }

        @Override
        public Task<String> getId() {
            return Tasks.forResult(INSTALLATION_ID);
        }

        @Override
        public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
            long now = System.currentTimeMillis();
            return Tasks.forResult(InstallationTokenResult.builder().setToken(INSTALLATION_TOKEN)
                    .setTokenCreationTimestamp(now).setTokenExpirationTimestamp(now + 3_600_000).build());
        }

        @Override
        public Task<Void> delete() {
            return Tasks.forResult(null);
        }

        @Override
        public void clearFidCache() {
        }

        @Override
        public FidListenerHandle registerFidListener(FidListener listener) {
            return () -> { };
        }
    }

    /** Stops the registration server and the default FirebaseApp. */
    @Override
    public void close() {
        registrationServer.stop(0);
        FirebaseApp.clearInstancesForTest();
    }
}
