/*
 * Extends Player with a settable StorageService, which stays null until setService is called.
 */
package dev.selrizo.cmdmc.api.player;

public class StoragePlayer extends Player {

    private StorageService service;

    public StorageService getService() {
        return service;
    }

    public void setService(StorageService service) {
        this.service = service;
    }
}
