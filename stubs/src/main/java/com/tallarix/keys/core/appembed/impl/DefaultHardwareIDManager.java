// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.appembed.impl;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.model.HardwareID;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Reads this machine's hardware IDs from its network interfaces' hardware addresses, sorted, and
 * falls back to the host name on a machine that has none.
 */
public class DefaultHardwareIDManager implements IHardwareIDManager {

    @Override
    public HardwareID[] getHardwareIDs(boolean physicalOnly) throws RKException {
        TreeSet<String> addresses = new TreeSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (physicalOnly && (networkInterface.isVirtual() || networkInterface.isLoopback())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte part : address) {
                    text.append(String.format("%02X", part));
                }
                addresses.add(text.toString());
            }
            if (addresses.isEmpty()) {
                addresses.add(InetAddress.getLocalHost().getHostName());
            }
        } catch (IOException exception) {
            throw new RKException("Unable to read this machine's hardware IDs: " + exception.getMessage());
        }
        List<HardwareID> hardwareIDs = new ArrayList<>();
        for (String address : addresses) {
            hardwareIDs.add(new HardwareID(address));
        }
        return hardwareIDs.toArray(new HardwareID[0]);
    }
}
