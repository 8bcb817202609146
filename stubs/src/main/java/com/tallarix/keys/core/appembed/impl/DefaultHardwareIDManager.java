// Stand-in for the maker's keys library (com.tallarix.keys.core), written from its callers in this project.
package com.tallarix.keys.core.appembed.impl;

import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.IHardwareIDManager;
import com.tallarix.keys.core.model.HardwareID;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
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
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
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
        } catch (SocketException exception) {
            // No readable interfaces: the host name stands in below.
        }
        if (addresses.isEmpty()) {
            try {
                addresses.add(InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException exception) {
                throw new RKException("This machine has neither a hardware address nor a host name.");
            }
        }
        List<HardwareID> hardwareIDs = new ArrayList<>();
        for (String address : addresses) {
            hardwareIDs.add(new HardwareID(address));
        }
        return hardwareIDs.toArray(new HardwareID[0]);
    }
}
