/*
 * Drives DataAccessComponentImpl objects bound in JNDI under java:/ from Tomcat lifecycle events.
 * On start it walks the tree, calls init on each such object by reflection and records its binding
 * name. On each periodic event it asks every recorded component isRestartRequired, then stops it
 * and either re-inits it or restarts the server when isNewInstanceRequired is true. On stop it
 * clears the recorded names and the cached BeanInfo. Methods are looked up in the BeanInfo of the
 * first component introspected, which then serves calls on every component.
 */
package nl.ixvodex.fews.system.data.dac;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class DacLifecycleListener implements LifecycleListener {
	private static String packageName = DacLifecycleListener.class.getPackage().getName();
	private Logger log = Logger.getLogger(DacLifecycleListener.class.getSimpleName());
	
	/**
	 * Binding names relative to java:/, e.g. "dac/region1", each listed once.
	 */
	private ArrayList<String> dacMap = new ArrayList<String>();
	/**
	 * Set once from the first component introspected; getMethod cannot work while it is still
	 * null.
	 */
	private BeanInfo dacInfo = null;

	public void lifecycleEvent(LifecycleEvent event) {
		if (Lifecycle.START_EVENT.equals(event.getType()))
			createMBeans();
		else if (Lifecycle.STOP_EVENT.equals(event.getType())) {
			dacMap.clear();
			dacInfo = null;
		} else if (Lifecycle.PERIODIC_EVENT.equals(event.getType()))
			checkForRestarts();
	}

	private void checkForRestarts() {
		// Iterates over a snapshot array instead of the list itself.
		String[] keys = dacMap.toArray(new String[dacMap.size()]);
		for(String bindName : keys) {
			try {
				Context context = (Context) new InitialContext().lookup("java:/");
				Object dataAccessComponent = context.lookup(bindName);
				if (dataAccessComponent == null) {
					log.severe("DAC.Fatal: Error looking up DAC "+bindName+": DAC not bound!");
					return;
				}
				if (Boolean.TRUE.equals(invokeMethod(dataAccessComponent, "isRestartRequired"))) {
					try {
						log.info("DAC.Info: Restarting DataAccessComponent: "+bindName);
						invokeMethod(dataAccessComponent, "stop");
						// The Boolean result is unboxed, so a null from invokeMethod throws
						// NullPointerException, which the catch below logs.
						if ((Boolean)invokeMethod(dataAccessComponent, "isNewInstanceRequired"))
							DacBeanFactory.restart();
						else
							invokeMethod(dataAccessComponent, "init");
					} catch (Exception e) {
						log.severe("DAC.Fatal: Error restarting DAC "+bindName+": "+e.getMessage());
					}
				}
			} catch (NamingException e) {
				log.severe("DAC.Fatal: Error creating initial context: "+e.getMessage());
			}
		}
	}

	/**
	 * Takes the first method descriptor with a matching name, so overloads are not told apart.
	 */
	private Method getMethod(String methodName) {
		for (MethodDescriptor methodDescriptor : dacInfo.getMethodDescriptors()) 
			if (methodDescriptor.getName().equals(methodName))
				return methodDescriptor.getMethod();
		throw new IllegalArgumentException(String.format("BeanInfo %s does not support method call %s",
				dacInfo.getBeanDescriptor().getName(), methodName));
	}
	
	/**
	 * Failures are logged with their cause and return null, so a null result can mean either an
	 * error or a method that returned null.
	 */
	private Object invokeMethod(Object instance, String methodName, Object... args) {
		try {
			Method method = getMethod(methodName);
			return method.invoke(instance,args);
		} catch (Exception e) {
			log.severe(String.format("DAC.Fatal: Error invoking method %s : %s", methodName, e.getCause()));
			return null;
		}
	}

	protected void createMBeans() {
		try {
			Context context = (Context) new InitialContext().lookup("java:/");
			createMBeans("", context);
		} catch (NamingException e) {
			log.severe("DAC.Fatal: Error creating MBeans: "+e.getMessage());
		}
	}

	/**
	 * Recurses into subcontexts and builds names with '/', e.g. prefix "dac/" plus binding
	 * "region1" gives "dac/region1".
	 */
	protected void createMBeans(String prefix, Context context) throws NamingException {
		NamingEnumeration bindings = context.listBindings("");
		try {
		while (bindings.hasMore()) {
			Binding binding = (Binding) bindings.next();
			String name = prefix + binding.getName();
			Object value = context.lookup(binding.getName());
			if (value instanceof Context) {
				createMBeans(name + '/', (Context)value);
			} else {
				// Initialize every bound DataAccessComponentImpl
				if (value != null) {
					if (value.getClass().getName().equals(packageName+".DataAccessComponentImpl")) {
						createMBeans(name, value);
					}
				}
			}
		}
		} finally {
			bindings.close();
		}
	}

	private void createMBeans(String name, Object dataAccessComponent) {
		if (dacInfo == null) 
			try {
				dacInfo = Introspector.getBeanInfo(dataAccessComponent.getClass());
			} catch (IntrospectionException e) {
				log.info(String.format("Error retrieving beanInfo from DAC %s: %s", name, e.getMessage()));
				return;
			}
		try {
			log.info("DAC.Info: Initializing DataAccessComponent "+name);
			invokeMethod(dataAccessComponent, "init");
			// The contains check keeps the list free of duplicates when a later start event walks
			// the tree again.
			if (!dacMap.contains(name))
				dacMap.add(name);
		} catch (Exception e) {
			invokeMethod(dataAccessComponent, "stop");
			log.severe("DAC.Fatal: Error initializing DataAccessComponent "+name+": "+e.getMessage());
		}
	}
}
