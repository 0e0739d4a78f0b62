/*
 * Stand-in for the AMICCOM BLE OTA updater library (com.amiccomupdator), which no package
 * registry serves: the GATT ids of the band's code-update service.
 */
package com.amiccomupdator;

import java.util.UUID;

public class Uuid {

    private final UUID updateCodeService;
    private final UUID writeCodeRequestCharacteristic;
    private final UUID respIndicationCharacteristic;

    Uuid(UUID updateCodeService, UUID writeCodeRequestCharacteristic, UUID respIndicationCharacteristic) {
        this.updateCodeService = updateCodeService;
        this.writeCodeRequestCharacteristic = writeCodeRequestCharacteristic;
        this.respIndicationCharacteristic = respIndicationCharacteristic;
    }

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return updateCodeService;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return writeCodeRequestCharacteristic;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return respIndicationCharacteristic;
    }
}
