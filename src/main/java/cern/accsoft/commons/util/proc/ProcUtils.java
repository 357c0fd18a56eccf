package cern.accsoft.commons.util.proc;

import cern.accsoft.commons.util.OSUtils;
import cern.accsoft.commons.util.jmx.MBeanRegistry;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> The <code>ProcUtils</code> class extracts a large variaty of information
 * about the running process.</p>
 *
 * <p> <b>This class is a singleton</b>. The process information is computed
 * lazily and cached; it is only recomputed on an explicit refresh.</p>
 *
 * <p> The JMX MBean is only registered by the singleton.</p>
 *
 */
public class ProcUtils {
	
	/** java system property holding jmx port */
	private static final String SYSPROP_JMX_REMOTE_PORT = 
		"com.sun.management.jmxremote.port";

	private static final Logger LOG = LoggerFactory.getLogger(ProcUtils.class);
	
	/** java system property holding the application name */
	public static final String SYSPROP_APP_NAME = "app.name";

	/** java system property holding the application version */
	public static final String SYSPROP_APP_VERSION = "app.version";

	
	/**
	 * The default application name, typically used as a fall back when
	 * failed to retrieve a more meaningful one.
	 * This name shall not be null, shall contain no white spaces but
	 * it may contain hyphen ('-') characters.
	 */
	public static final String UNKNOWN_PROCNAME = "unknown-process";
	
	/**
	 * Returned by {@link #getPid()} when the PID is not known.
	 */
	public static final int INVALID_PID = -1;

	
	/** 
	 * holds the pointer to this singleton when accessed for the first time.
	 */
	private static ProcUtils singleton;
	
	/**
	 * OS specific helper, null for unsupported OS'es
	 */
	private ProcOsUtils procOsUtils; 
	
	private final Jps jps;
	
	/**
	 * process information. Lazy loading i.e. may not be set
	 */
	private ProcessInfo processInfo;
	
	/** 
	 * Set up by user, may be null; null or empty means not set.
	 */
	private static String APP_NAME = null;

	/**
	 * Provided by user, may be null.
	 */
	private static String APP_VERSION = null;	

	
	/**
	 * Shall be set before accessing the instance. 
	 * @see ProcUtils#APP_NAME is NULL, empty applies
	 */
	static final void setAppName(String appName) {
		// Null or empty both count as unset. A value set after the process info is cached only
		// takes effect on a refresh.
		APP_NAME = appName;
	}
	
	/**
	 * @see ProcUtils#setAppName 
	 */
	static String getAppName() {
		return APP_NAME;
	}
	
	/**
	 * Shall be set before accessing the instance. 
	 */
	static void setAppVersion(String appVersion) {
		APP_VERSION = appVersion;
	}
	
	/**
	 * @see ProcUtils#setAppVersion 
	 */
	static String getAppVersion() {
		return APP_VERSION;
	}
	
	
	/**
	 * Note that this method will initialize JMX
	 * @return the singleton instance of this class.
	 */
	public static synchronized ProcUtils get() {
		// The class lock makes creation happen once. The first call also registers the PU MBean
		// through the constructor.
		if (singleton == null) {
			singleton = new ProcUtils();
		}
		return singleton;
	}
	
	/**
	 * Note that this method <b>will not</b> initialize JMX
	 * @return the singleton if it exists, otherwise a new instance
	 *         that is not stored as the singleton.
	 */
	public static synchronized ProcUtils getNoJmxInit() {
		if (singleton != null) {
			return singleton;
		} else {
			// This instance is not cached, so each call builds a new one and recomputes its
			// process info on first use.
			return new ProcUtils(false);
		}
	}
	

	ProcUtils() {
		this(true);
	}
	
	ProcUtils(boolean initJmx) {
		// The OS helper is null on unsupported systems. Then the PID, user, JNLP URL and OS
		// process name all stay unset.
		this(findProcOsUtils(), JpsImpl.get(), initJmx);
	}

	/**
	 * Package private constructor
	 */
	ProcUtils(ProcOsUtils procOsUtils, JpsImpl jps) {
		this(procOsUtils, jps, true);
	}
	
	ProcUtils(ProcOsUtils procOsUtils, Jps jps, boolean initJmx) {
		this.procOsUtils = procOsUtils;
		this.jps = jps;
		if (initJmx) {
			// Only the instance built here gets the MBean registered, and the MBean reads this
			// instance's process info.
			initJmx();
		}
	}	
	
	public ProcessInfo getProcessInfo() {
		return getProcessInfo(false);
	}
	
	/**
	 * Note the refresh flag shall normally be false i.e.
	 * it only makes sense to go with refresh after having changed
	 * some data in the System properties
	 */
	public synchronized ProcessInfo getProcessInfo(boolean refresh) {
		// A refresh rebuilds everything, including a new snapshot of the system properties.
		if (refresh || processInfo == null) {
			initProcessInfo();
		}
		return processInfo;
	}
	
	
	/**
	 * Never throws; returns INVALID_PID if the PID is not available.
	 */
	public static int getPid() {
		try {
			// This goes through get(), so it also registers the MBean if no singleton exists yet.
			// Any failure, including a missing OS helper, gives INVALID_PID.
			Integer pid = ProcUtils.get().getProcessInfo().getPid();
			return pid != null ? pid.intValue() : INVALID_PID;
		} catch (Exception ex) {
			return INVALID_PID;
		}
	}

	/**
	 * shall never return null, for convenience just to avoid
	 * checking for null in the main method of the application.
	 */
	public static String getApplicationName() {
		try {
			String procName = ProcUtils.get().getProcessInfo().getApplicationName();
			// When no name was found the PID text is used instead. If the PID is also unknown this
			// gives "-1".
			if (!UNKNOWN_PROCNAME.equals(procName)) {
				return procName;
			} else {
				return Integer.toString(getPid());
			}
		} catch (Exception ex) {
			return "unknown application name: " + ex.getMessage();
		}
	}
	
	/**
	 * shall never return null, for convenience just to avoid
	 * checking for null in the main method of the application.
	 */
	public static String getOfficialApplicationId() {
		try {
			return ProcUtils.get().getProcessInfo().getOfficialApplicationId();
		} catch (Exception ex) {
			return "unknown application id: " + ex.getMessage();
		}
	}
	
	
	// ///////////////////////////////////////////////
	// Local 
	// ///////////////////////////////////////////////

	/**
	 * Extracts information about the application running in JVM.
	 * This is how to read the application name:<br/>
	 * <ol>
	 * <li>System.getProperty("app.name") (PREFERRED)</li>
	 * <li>JNLP file name</li>
	 * <li>Window Title</li>
	 * <li>OS Process Name</li>
	 * <li>Main Java Class</li>
	 * <li>"unknown-process"</li>
	 * </ol>
	 */
	@SuppressWarnings("boxing")
	final void initProcessInfo() {
		// Order matters. The PID must be set before the main class lookup, which needs it. Window
		// title, JNLP URL, OS process name and main class must be set before the name is chosen,
		// and the name before the id is composed.
		processInfo = new ProcessInfo();
		
		processInfo.setSystemProperties(System.getProperties());
		processInfo.setJmxPort(findJmxPort());
		processInfo.setJnlp(findIsJnlp());
		processInfo.setVersion(findVersion());

		if (procOsUtils != null) {
			processInfo.setPid(procOsUtils.findPid());
			processInfo.setUserId(procOsUtils.findUserName());		
			processInfo.setJnlpUrl(procOsUtils.findJnlpUrl());
			processInfo.setOsProcessName(procOsUtils.findProcessName());
		}
		processInfo.setMainClassName(findMainClassName(processInfo.getPid(), jps));
		processInfo.setWindowTitle(findWinTitle());
		processInfo.setHostName(findHostName());
		
		processInfo.setApplicationName(findApplicationName(processInfo, procOsUtils));
		processInfo.setOfficialApplicationId(composeOfficialApplicationId(processInfo));
	}

	/**
	 * Extracts MainClassName information about the application running in JVM.
	 * @return null if the pid or jps is not available
	 */
	static String findMainClassName(Integer pid, Jps jps) {
		// The PID is null whenever no OS helper exists, so the main class is then always null.
		if (pid == null || jps == null) {
			return null;
		} else {
			return jps.findMainClassName(pid);
		}
	}
	
	/**
	 * @return null for unsupported OS'es
	 */
	static ProcOsUtils findProcOsUtils() {
		
		if (OSUtils.IS_LINUX) {
			return new ProcOsUtilsLinux();
		} else if (OSUtils.IS_WINDOWS) {
			return new ProcOsUtilsWindows();
		} else {
			LOG.warn("Unsupported OS: " + System.getProperty("os.name"));
			return null;
		}				
	}
	
		
	/**
	 * 
	 * @return null if not available
	 */
	String findVersion() {
		// A value from setAppVersion takes precedence over the system property.
		String version = APP_VERSION;
		if (version != null) {
			return version;
		}
		
		version = System.getProperty(SYSPROP_APP_VERSION);
		if (version != null) {
			return version;
		}
		
		LOG.info("System propoperty '" + SYSPROP_APP_VERSION 
				+ "' not specified");
		
		return null;
	}
	
	
	/**
	 * @return null if no JMX port is configured
	 */
	final Integer findJmxPort() {
		// Gives null when the property is missing or not a valid integer.
		return Integer.getInteger(SYSPROP_JMX_REMOTE_PORT);
	}
	
	/**
	 * The guess is based on the existence of jnlpx.home.
	 */
	final boolean findIsJnlp() {
		return System.getProperty("jnlpx.home") != null;
	}
	
	/**
	 * @return always null
	 */
	String findRbacUser() {
		return null;
	}
	
		
	/**
	 * Retrieve the hostname, without the domain suffix
	 */
	String findHostName() {
		try {
			String hostName = InetAddress.getLocalHost().getCanonicalHostName();
			// Only text from the first ".site.example" onward is cut. "host1.site.example" becomes
			// "host1". A name starting with the suffix (index 0) is kept whole.
			int ix = hostName.indexOf(".site.example");
			return (ix > 0) ? hostName.substring(0, ix) : hostName;
		} catch (Exception e) {
			LOG.warn("failed to retrieve local hostname", e);
			return null;
		}
	}
	
	/**
	 * @param jnlpUrl any full URL Address, like:
	 * <pre>
	 * http://0.0.0.0:45123/?blaBla=any/tmp/blaFile.jnlp
	 * src/app/Test.jnlp
	 * </pre>
	 * Note the behavior of this method may be driven by checking
	 * the suffix .jnlp' of the JNLP URL passed to the application.
	 * @return null if the above URL -does not match for instance-
	 *         ".../demo.jnlp" pattern
	 */
	static String extractJnlpName(String jnlpUrl) {
		String ju = jnlpUrl.trim();
		int startIndex = ju.lastIndexOf('/');
		
		if (!ju.endsWith(".jnlp")) {
			LOG.warn("no suffix .jnlp' found in " + ju);
			return null;
		} else if (startIndex < 0) {
			LOG.warn("no file separator " + File.separator 
				+ "' found in " + ju);
			return null;
		} else {
			return ju.substring(startIndex + 1);
		}
	}	
	
	/**
	 * Certain effort has been spent to let this method pick
	 * the instance of the application's main window.
	 * In case of more candidates, return null.
	 */
	@SuppressWarnings("boxing")
	String findWinTitle() {
		// Only windows already created in this JVM are seen. Headless or early calls give no
		// title.
		Window[] windows = Window.getWindows();
		
		// first look for visible windows implementing "ExternalFrame"
		for (Window window : windows) {
			// Only interfaces declared directly on the window's own class are checked, matched by
			// simple name in any package. The first visible match wins.
			Class<?>[] interfaces = window.getClass().getInterfaces();
			for (Class<?> interf : interfaces) {
				if ("ExternalFrame".equals(interf.getSimpleName()) && window.isVisible()) {
					return window instanceof Dialog ? ((Dialog) window).getTitle() : ((Frame) window).getTitle();
				}
			}
		}

		// then look for JFrame with Title
		String jframeTitle = null;
		int numberOfJFramesWithTitles = 0;
		for (Window window : windows) {
			if (window instanceof JFrame && window.isVisible()) {
				String title = ((JFrame) window).getTitle();
				if (title != null && title.length() > 0) {
					jframeTitle = title;
					// A second visible titled frame makes the choice ambiguous, so no title is
					// returned.
					if (++numberOfJFramesWithTitles > 1) {
						return null;
					}
				}
			}
		}
		
		return jframeTitle;
	}
		
	/**
	 * The application Id shall comply with given (simple) format
	 * app=...;ver=...;uid=...;host=...;pid=...;jmx=...;
	 */
	@SuppressWarnings("boxing")
	static String composeOfficialApplicationId(ProcessInfo pi) {
		// Unset fields are left out, and every present field ends with ';'. For example name
		// "foo", PID 1234 and nothing else give "app=foo;pid=1234;". If everything is unset the
		// result is empty.
		StringBuilder sb = new StringBuilder();
		if (pi.getApplicationName() != null) {
			sb.append("app").append("=").append(pi.getApplicationName()).append(';');
		}
		if (pi.getVersion() != null) {
			sb.append("ver").append("=").append(pi.getVersion()).append(';');
		}
		if (pi.getUserId() != null) {
			sb.append("uid").append("=").append(pi.getUserId()).append(';');
		}
		if (pi.getHostName() != null) {
			sb.append("host").append("=").append(pi.getHostName()).append(';');
		}
		if (pi.getPid() != null) {
			sb.append("pid").append("=").append(pi.getPid()).append(';');
		}
		if (pi.getJmxPort() != null) {
			sb.append("jmx").append("=").append(pi.getJmxPort()).append(';');
		}		
		
		return sb.toString();
	}		
	
	/**
	 * Find the application name the most meaning full way.
	 * @param pi
	 * @param pu
	 * @return never null
	 */
	static String findApplicationName(ProcessInfo pi, ProcOsUtils pu) {

		// Each step below runs only while the name is still null or empty. The earlier sources
		// override later ones.
		String appName = APP_NAME;
		
		if (appName == null || appName.isEmpty()) {
			appName = System.getProperty(SYSPROP_APP_NAME);
			if (appName == null) {
				LOG.info("System property '" + SYSPROP_APP_NAME 
						+ "' not specified");
			}
		}
		
		if (pi.isJnlp() && (appName == null || appName.isEmpty())
			&& pi.getJnlpUrl() != null) {
			// This may still give null when the URL lacks ".jnlp" or a '/'.
			appName = extractJnlpName(pi.getJnlpUrl());
		}
		
		if (appName == null || appName.isEmpty()) {
			appName = pi.getWindowTitle();
		}

		if (appName == null || appName.isEmpty()) {
			// The OS name is skipped when it is the Java launcher itself, since that says nothing
			// about the application.
			if (pu != null && !pu.isJavaExecutable(pi.getOsProcessName())) {
				appName = pi.getOsProcessName();
			}
		}
		
		if (appName == null || appName.isEmpty()) {
			appName = pi.getMainClassName();
		}
		
		if (appName == null || appName.isEmpty()) {
			// The fallback keeps the result non-null. The trim below removes surrounding spaces
			// but not inner ones.
			appName = UNKNOWN_PROCNAME;	
		}
		
		// removes white spaces trailing and leading white spaces 
		return appName.trim(); 
	}
	
		
	// //////////////////////////
	// JMX 
	// /////////////////////////
	

	/**
	 * Registers the PU MBean in the JMX server.
	 */
	private void initJmx() {
		// The same ObjectName is used by deregisterJmx. Registering twice depends on how
		// MBeanRegistry treats a duplicate name.
		MBeanRegistry.get().registerMBean("cern.accsoft.commons.util:type=proc", new PU(), LOG);
	}
	
	
	
	/**
	 * to be invoked if JMX server clean up is needed
	 */
	void deregisterJmx() {
		MBeanRegistry.get().unregisterMBean("cern.accsoft.commons.util:type=proc", LOG);
	}

	
	/**
	 * Removes the <code>PU</code> MBean of the singleton from the
	 * JMX server and drops the singleton.
	 */
	static synchronized void close() {
		// Calling close again, or before any get(), does nothing. The next get() builds and
		// registers a new singleton.
		if (singleton == null) {
		    return;
		}
		
		singleton.deregisterJmx();
		singleton = null;
	}

	/**
	 * Inner class for process info
	 */
	private class PU implements PUMBean {	
		
		@Override
		public String getOfficialApplicationId() {
			// Each MBean read may compute the process info lazily on this instance.
			return getProcessInfo().getOfficialApplicationId();
		}

		@Override
		public String getApplicationName() {
			return getProcessInfo().getApplicationName();
		}
		
		@Override
		public String geMainClassName() {
			return getProcessInfo().getMainClassName();
		}

		
		@Override
		public String getApplicationVersion() {
			return getProcessInfo().getVersion();
		}

		
		@Override
		public String getApplicationOsName() {
			return getProcessInfo().getOsProcessName();
		}
		
	}
	

	/**
	 * JMX management interface exposing the process information
	 */
	@SuppressWarnings({ "javadoc", "all" })
	public interface PUMBean {
		
		public String getOfficialApplicationId();
		
		public String getApplicationOsName();
		
		public String getApplicationVersion();
		
		public String geMainClassName();
		
		public String getApplicationName();
	}
	
	
	
}
