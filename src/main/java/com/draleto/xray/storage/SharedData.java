/*
 * Holds the app-wide services (id generator, REST client, data manager, local persistence, mapper,
 * UI handler and context) together with a nullable connection flag and a list of observers, so
 * components reach them through one instance. DataManager reads the connection flag, the id
 * generator and the UI handler from here to schedule its sync steps, and only Boolean.TRUE counts
 * as connected there. Connection data changes pass through this class so that registered observers
 * are told about them.
 */
package com.draleto.xray.storage;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.fragments.FragmentBase;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.SequentialIdGenerator;

import java.util.ArrayList;
import java.util.List;

public class SharedData {

    private ObjectMapper objectMapper;
    private SequentialIdGenerator commonIdGenerator;
    private Handler uiHandler;
    private LocalPersistence localData;
    private ServiceClient serviceClient;
    private Boolean isConnected;
    private DataManager dataManager;
    private Context context;
    /**
     * Plain list: duplicates are allowed, and an observer that adds or removes observers from
     * inside update() during the loop in setConnectionData makes the iteration throw
     * ConcurrentModificationException.
     */
    private List<FragmentBase.Observer> observers = new ArrayList<>();

    public SharedData(SequentialIdGenerator commonIdGenerator,
                      ServiceClient serviceClient,
                      DataManager dataManager,
                      LocalPersistence localData,
                      ObjectMapper objectMapper,
                      Handler uiHandler,
                      Context context) {
        this.commonIdGenerator = commonIdGenerator;
        this.serviceClient = serviceClient;
        this.dataManager = dataManager;
        this.localData = localData;
        this.objectMapper = objectMapper;
        this.uiHandler = uiHandler;
        this.context = context;
    }

    public void addObserver(FragmentBase.Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(FragmentBase.Observer observer) {
        observers.remove(observer);
    }
    
    public List<FragmentBase.Observer> getObservers() {
        return observers;
    }

    public SequentialIdGenerator getCommonIdGenerator() {
        return commonIdGenerator;
    }

    public LocalPersistence getLocalData() {
        return localData;
    }

    public UserSettings getUserSettings() {
        return localData.getUserSettings();
    }

    public boolean setUserSettings(UserSettings userSettings) {
        return localData.setUserSettings(userSettings);
    }

    public ConnectionData getConnectionData() {
        return localData.getConnectionData();
    }

    public boolean setConnectionData(ConnectionData connectionData) {
        // Observers are notified only after persistence reports success, in registration order;
        // setUserSettings notifies no one.
        if (localData.setConnectionData(connectionData)) {
            for (FragmentBase.Observer observer : observers) {
                observer.update();
            }
            return true;
        }
        return false;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setDataManager(DataManager dataManager) {
        // The previous manager is finished first, which clears its delegate and stops its sync
        // loop, before the new one is stored; passing null just shuts the old one down.
        DataManager oldDataManager = this.dataManager;
        if (oldDataManager != null) {
            oldDataManager.finish();
            this.dataManager = null;
        }
        this.dataManager = dataManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public Context getContext() {
        return context;
    }

    public Boolean getConnected() {
        return isConnected;
    }

    /**
     * Null leaves the state unknown, which DataManager treats the same as false.
     */
    public void setConnected(Boolean connected) {
        isConnected = connected;
    }
}
