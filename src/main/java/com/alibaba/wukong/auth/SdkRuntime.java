/*
 * Builds and holds the SDK components for one app context and key, and lets them reach one another
 * through its getters. Setup takes three calls in order. create() builds the config, dispatcher,
 * soft config, config manager, network handler, module loader, traffic tracker and session.
 * initComponents() adds device info, loggers, uploader and the two config channels with their
 * listeners. init() may start the module loader. A getter returns null until the step that builds
 * its object has run.
 */
package com.alibaba.wukong.auth;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 运行时上下文信息
 */
public class SdkRuntime {

    /**
     * Set as the RuntimeConfig resource id and passed to SoftConfig and ConfigManager in create().
     */
    private String appKey = "";

    private DeviceInfo deviceInfo = null;
    private RuntimeConfig config = null;
    private ModuleRegistry registry = null;

    private SoftConfig softConfig = null;
    private ConfigManager configManager = null;
    private TrackingSession session = null;
    private SessionRecorder sessionRecorder = null;
    private TraceLogger traceLogger = null;
    private ModuleLoader moduleLoader = null;
    private NetworkTrafficTracker networkTrafficTracker = null;

    private boolean created = false;

    private Context context = null;
    private UtDispatcher eventTracker = null;
    private NetworkAccessHandler networkAccessHandler = null;
    private TrafficTracker trafficTracker = null;

    private ConfigChannel defaultChannel = null;
    private ConfigChannel traceChannel = null;

    /**
     * Set by init() whether or not the module loader was initialized there.
     */
    private boolean started = false;

    private LogUploader uploader = null;

    /** The system property naming the analytics server, e.g. "http://localhost:8080". */
    public static final String SERVER_SETTING = "ut.server";

    public SdkRuntime(Context mainContext, String appKey) {
        this.context = mainContext;
        this.appKey = appKey;
    }

    public void create() {
        this.eventTracker = new UtDispatcher(this);

        this.config = new RuntimeConfig();
        // Example: package com.example.app with a "/" separator gives
        // ".UTSystemConfig/com.example.app". ConfigManager receives this same directory. context
        // must be non-null here.
        this.config.setPrivateConfigDir(".UTSystemConfig" +
                File.separator + this.context.getPackageName());
        this.config.setResourceId(this.appKey);

        // The analytics server named by the "ut.server" setting replaces the default one.
        String server = System.getProperty(SERVER_SETTING);
        if (server != null) {
            this.config.setServer(server);
        }

        this.softConfig = new SoftConfig(this);
        this.softConfig.setAppKey(this.appKey);
        this.configManager = new ConfigManager(this.context, this.appKey,
                this.config.getPrivateConfigDir());

        // Each of these receives this runtime. TrackingSession later reads device info and the
        // soft config through it, so its session methods need initComponents() as well.
        this.networkAccessHandler = new NetworkAccessHandler(this);
        this.moduleLoader = new ModuleLoader(this);
        this.trafficTracker = new TrafficTracker(this);
        this.session = new TrackingSession(this);

        this.created = true;
    }

    /**
     * This requires create() to have run first, or softConfig is null. getDeviceInfo,
     * getNetworkTrafficTracker, getTraceLogger and both channel getters return null until this
     * method runs.
     */
    public void initComponents() {

        // The hint is logged only when neither debug nor test mode is on.
        if (!this.softConfig.isDebugMode()) {
            Log.i("TBSEngine", "TBSEngine:If you need to view the log, please call TBS.turnDebug() after SetEnvironment.");
        }

        this.deviceInfo = SdkFactory.createDeviceInfo(this.context);
        this.networkTrafficTracker = new NetworkTrafficTracker();
        this.sessionRecorder = new SessionRecorder();
        this.traceLogger = new TraceLogger(this);
        this.uploader = new LogUploader(this);
        // The uploader must exist before it is attached to the shared LogSender. TraceLogger,
        // built just above, writes its records into that sender's log store.
        LogSender.getInstance().attach(this.context, this.uploader);

        this.defaultChannel = new ConfigChannel(this, ConfigType.DEFAULT);
        this.traceChannel = new ConfigChannel(this, ConfigType.TRACE_CONFIG);

        registerListeners();
    }

    /**
     * Needs both channels from initComponents(). The default channel gets two listeners, added in
     * this order.
     */
    private void registerListeners() {
        this.traceChannel.addListener(new TraceListener(this));
        this.defaultChannel.addListener(new DefaultListener(this));
        this.defaultChannel.addListener(new HeartbeatListener(this));
    }

    /**
     * The module loader is initialized only when the config is neither active nor flagged and the
     * loader is not yet initialized. started is set in every case. Needs create() first for config
     * and moduleLoader.
     */
    public void init() {
        if (!this.getConfig().isActive()) {
            if (!this.config.isFlagged()) {
                if (!this.moduleLoader.isInitialized()) {
                    this.moduleLoader.init(this.context);
                }
            }
        }
        this.started = true;
    }

    /**
     * Only the default channel is shut down, and the trace channel is not touched. defaultChannel
     * is null before initComponents().
     */
    public void shutdownChannel() {
        this.defaultChannel.shutdown();
    }

    public RuntimeConfig getConfig() {
        return config;
    }

    /**
     * Set in create(). NetworkAccessHandler reads it from a background thread and checks for null.
     */
    public TrafficTracker getTrafficTracker() {
        return trafficTracker;
    }

    public UtDispatcher getEventTracker() {
        return eventTracker;
    }

    public NetworkAccessHandler getNetworkAccessHandler() {
        return networkAccessHandler;
    }

    public ModuleLoader getModuleLoader() {
        return moduleLoader;
    }

    public Context getContext() {
        return context;
    }

    public NetworkTrafficTracker getNetworkTrafficTracker() {
        return networkTrafficTracker;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public SoftConfig getSoftConfig() {
        return softConfig;
    }

    public TraceLogger getTraceLogger() {
        return traceLogger;
    }

    public TrackingSession getSession() {
        return session;
    }

    public SessionRecorder getSessionRecorder() {
        return sessionRecorder;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ConfigChannel getDefaultChannel() {
        return defaultChannel;
    }

    public ConfigChannel getTraceChannel() {
        return traceChannel;
    }

    public LogUploader getUploader() {
        return uploader;
    }
}
