/*
 * Rejects the patch unless the running build number falls inside the inclusive range in
 * UpgradeBackupHandler.buildNumberRange and differs from ppmBuildNumber. invoke runs this single
 * validation and, on failure, hands the text left in errorMessage to setExitInfo with the flag
 * true.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.me.opmanager.migration.UpgradeBackupHandler;

public class BuildNumberChecks extends PPMPreChecks {

    private String errorMessage = null;

    public BuildNumberChecks() {
    }

    @Override
    protected String getProgressMsg() {
        return "Validating base build";
    }

    @Override
    protected void invoke() throws Exception {

        if (!isValidBaseBuild()) {
            setExitInfo(errorMessage, true);
            return;
        }

    }


    @Override
    public void preExit() {
    }

    @Override
    protected void preInvoke() {

    }


    /**
     * The tests run in this order: below the lower bound, equal to ppmBuildNumber, then inside the
     * inclusive range. For example, with range [100, 200] and ppmBuildNumber 150, build 150 fails
     * as already current even though it is in range. Build 90 fails the first test, and 250 falls
     * through to the last message.
     */
    private boolean isValidBaseBuild() {

        if (preCheckHandler.getCurrentBuildNumber() < UpgradeBackupHandler.buildNumberRange[0]) {
            errorMessage = "This patch can only be applied to builds running version " + UpgradeBackupHandler.buildNumberRange[0] + " or higher ";
            return false;
        }

        if (preCheckHandler.getCurrentBuildNumber() == UpgradeBackupHandler.ppmBuildNumber) {
            errorMessage = "You are already in the latest build";
            return false;
        }

        if (preCheckHandler.getCurrentBuildNumber() >= UpgradeBackupHandler.buildNumberRange[0] && preCheckHandler.getCurrentBuildNumber() <= UpgradeBackupHandler.buildNumberRange[1]) {
            return true;
        }

        errorMessage = "Your current build number is " + preCheckHandler.getCurrentBuildNumber() + ". This patch can be applied between " + UpgradeBackupHandler.buildNumberRange[0] + " and " + UpgradeBackupHandler.buildNumberRange[1];
        return false;
    }

}
