package nl.ixvodex.fews.system.data.dac;

import java.net.URLClassLoader;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.loader.WebappClassLoader;

/**
 * Class loader that loads classes under the nl.ixvodex package (apart from the DAC bootstrap classes)
 * from the class loader of the DataAccessComponentImpl bound in the java:/ or java:comp/env jndi tree.
 * If a class is not found there, the default webapp class loader is used.
 */
public class DacClassLoader extends WebappClassLoader {
	private Logger log = Logger.getLogger(DacClassLoader.class.getSimpleName());
	private String dacBindingName;
	private static String packageName = DacClassLoader.class.getPackage().getName();
	
	public DacClassLoader(ClassLoader parent) {
        super(parent);		
	}
	
    @Override
    public void start() throws LifecycleException {
        super.start();
    }
    
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
    	Class<?> aClass = null;
    	// Always lookup DacClassLoader from jndi
    	URLClassLoader dacClassLoader = null; 
		// nl.ixvodex classes go to the DAC's class loader, except the bootstrap and util classes,
		// which stay with the webapp loader.
		if (name.startsWith("nl.ixvodex") &&
				!(name.startsWith("nl.ixvodex.fewspiservice") 
					|| name.startsWith("nl.ixvodex.fews.system.data.dac.util")
					|| name.equals("nl.ixvodex.fews.system.data.dac.DacBeanFactory")
					|| name.equals("nl.ixvodex.fews.system.data.dac.DacClassLoader")
					|| name.equals("nl.ixvodex.fews.system.data.dac.DacLifecycleListener")
				)) {
			// AbstractDacService is resolved under java:/ by a fresh search, so the remembered
			// binding name is cleared before it, and after it, because a name found under java:/
			// does not hold under java:comp/env. Other classes use java:comp/env and reuse the
			// remembered name.
			if (name.equals("nl.ixvodex.fews.system.data.dac.server.AbstractDacService")) {
				dacBindingName = null;
				dacClassLoader = getDacClassLoader("java:/");
				dacBindingName = null;
			} else {
				dacClassLoader = getDacClassLoader("java:comp/env");
			}
		}

		// If no DAC is bound or the DAC loader lacks the class, the webapp loader is tried.
		if (dacClassLoader != null) {
			try {
				aClass = dacClassLoader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// try next class loader option
			}
		}
		if (aClass == null) {			
			aClass = super.loadClass(name);					
		}
		return aClass;    	
    }
    
	/**
	 * Walks the bindings of the context and returns the loader of the first
	 * DataAccessComponentImpl found. Nested contexts are visited recursively.
	 */
	private URLClassLoader lookupClassLoader(String prefix, Context context) throws NamingException {
		NamingEnumeration bindings = context.listBindings("");
		try {
        while (bindings.hasMore()) {
            Binding binding = (Binding) bindings.next();
            String name = prefix + binding.getName();
            Object value = context.lookup(binding.getName());
            if (value instanceof Context) {
            	URLClassLoader loader = lookupClassLoader(name + "/", (Context)value);
            	if (loader != null) return loader;
		    } else if (value != null) {
		    	// Use the class loader of the bound DataAccessComponentImpl
		    	if (value.getClass().getName().equals(packageName+".DataAccessComponentImpl")) {
		    		// Remember binding name for later lookups
		    		dacBindingName = name;
		    		return (URLClassLoader)value.getClass().getClassLoader();
		    	}
		    }
        }
		} finally {
			bindings.close();
		}
        return null;
	}

	private URLClassLoader getDacClassLoader(String name) {
		URLClassLoader dacClassLoader;
		try {
			Context context = (Context) new InitialContext().lookup(name);
			// Once a binding name is known, a direct lookup replaces the full search.
			if (dacBindingName != null) {
				Object value = context.lookup(dacBindingName);
				dacClassLoader = (URLClassLoader)value.getClass().getClassLoader();				
			} else {
				dacClassLoader = lookupClassLoader("", context);
				if (dacClassLoader != null) {
					return dacClassLoader;
				} else {
					log.severe("DAC.Fatal: Can not find binding for DataAccessComponent!");
				}
				dacClassLoader = null;										
			}
		} catch (NamingException e) {
			log.severe("DAC.Fatal: Error finding binding for DataAccessComponent: "+e.getMessage());
			dacClassLoader = null;
		}
		return dacClassLoader;
	}

}
