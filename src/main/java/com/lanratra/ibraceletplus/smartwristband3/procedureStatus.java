/*
 * Names the steps of an update procedure, each with a fixed integer code that status() returns.
 * The codes run from -1 to 12 in declaration order, so each code is its ordinal minus one.
 */
package com.lanratra.ibraceletplus.smartwristband3;

enum procedureStatus {
    Normal(-1),
    FirstOTALoopCheck(0),
    CusVerChk(1),
    ProVerChk(2),
    FirmVerChk(3),
    OTALoop(4),
    HighSpdStructure(5),
    NotificationDisable(6),
    PrepareStart(7),
    DataTransferring(8),
    ProcedureFin(9),
    ProcedureEnd(10),
    ServiceDiscovering(11),
    ServiceFound(12);
    private int numVal;

    procedureStatus(int numVal) {
        this.numVal = numVal;
    }

    public int status() {
        return numVal;
    }
}
