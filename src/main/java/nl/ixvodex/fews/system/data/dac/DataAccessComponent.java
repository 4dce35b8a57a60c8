/*
 * Contract for a data access component: setters for name, region home and bin path, which
 * DacBeanFactory calls through bean introspection, plus getters for its data store, object
 * factory, task dispatcher, initialization state and session activity descriptor.
 */
package nl.ixvodex.fews.system.data.dac;

import nl.ixvodex.fews.openapi.DataStore;
import nl.ixvodex.fews.openapi.DelftFewsObjectFactory;
import nl.ixvodex.fews.openapi.SystemActivityDescriptor;
import nl.ixvodex.fews.openapi.TaskDispatcher;

public interface DataAccessComponent {

	public void setName(String name);
	public void setRegionHome(String regionHome);
	public void setBinPath(String binPath);
	public String getRegionHome();
	public String getBinPath();
	public String getRegionId();
	public String getName();
	
    public DataStore getDataStore();
    public boolean isInitialized();

    public SystemActivityDescriptor getSessionSystemActivityDescriptor();
    public DelftFewsObjectFactory getDelftFewsObjectFactory();

	public TaskDispatcher getTaskDispatcher();
}
