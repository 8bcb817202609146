/*
 * Wraps the licensing server's activation endpoints (activate, deactivate, list features) as HTTP
 * GET calls. Each public method formats a path with its query parameters and passes it to
 * fetchData, which appends it to the configured server URL and parses the JSON body into a map.
 * The public methods then read "status", "object" and "messages" from that map to pick a result or
 * an exception. The only state is the server configuration given at construction, so the base URL
 * is read from it again on each call.
 */
package com.tallarix.licensing.activation;

import com.tallarix.common.util.MapUtils;
import com.tallarix.common.util.http.HttpUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.licensing.common.LicensingConstants;
import com.tallarix.licensing.config.ILicenseServerConfiguration;
import com.tallarix.licensing.exceptions.DeactivationFailureException;
import com.tallarix.licensing.exceptions.ListFeaturesException;
import com.tallarix.licensing.exceptions.UnlicensedFeatureException;
import com.tallarix.licensing.model.ProductKey;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ActivationAPI {


    private final ILicenseServerConfiguration licenseServerConfig;

    public ActivationAPI(ILicenseServerConfiguration licenseServerConfig) {
        this.licenseServerConfig = licenseServerConfig;
    }

    public ILicenseServerConfiguration getLicensingURL() {
        return licenseServerConfig;
    }

    /**
     * Sends the product key, the request code's string and the version, timeout and grace values
     * as query parameters. Any IOException from the HTTP call or the parsing becomes a
     * ConnectException with a fixed message. The parsed reply is then reduced by activateResponse.
     */
    public Map<String, Object> activate(
            String productKey,
            RequestCode requestCode,
            String version,
            String timeout,
            String gracePeriodDuration) throws ConnectException, UnlicensedFeatureException {

        Map<String, Object> response;
        try {
            response = fetchData(String.format(
                    "/Activation/Service/Activate.js?productKeyCode=%s&requestKeyCode=%s&version=%s&timeout=%s&gracePeriodDuration=%s",
                    productKey,
                    requestCode.getRequestCode(),
                    version,
                    timeout,
                    gracePeriodDuration));
        } catch (IOException e) {
            throw new ConnectException("Unable to reach licensing server");
        }

        return activateResponse(response);
    }

    /**
     * Succeeds only when the reply's "status" equals "success". Otherwise it throws
     * DeactivationFailureException carrying the server's "messages". On success it returns the
     * boolean under "object".
     */
    public boolean deactivate(
            String productKey,
            String licenseKey) throws DeactivationFailureException, IOException {

        try {
            Map<String, Object> response = fetchData(String.format(
                "/Activation/Service/Deactivate.js?productKeyCode=%s&licenseKeyCode=%s",
                    productKey,
                    licenseKey));
            if (!MapUtils.stringCompInMap(response, "status", "success"))
                throw new DeactivationFailureException(MapUtils.stringsFromMap(response, "messages"));

            return MapUtils.booleanFromMap(response, "object", null);
        } catch (IOException e) {
            throw new ConnectException("Unable to reach licensing server");
        }
    }

    /**
     * Always asks for the detailed listing. Unlike activate and deactivate, an IOException here
     * reaches the caller as it is.
     */
    public Object[] listFeatures(
            ProductKey productKeyCode) throws ListFeaturesException, IOException {

        Map<String, Object> response = fetchData(String.format(
                    "/Activation/Service/List.js?productKeyCode=%s&detailed=%s",
                    productKeyCode.getKey(),
                    true));
            if (MapUtils.stringCompInMap(response, "status", "success"))
                return MapUtils.arrayFromMap(response, "object");

            throw new ListFeaturesException(productKeyCode.getKey());
    }

    /**
     * An empty body yields an empty mutable map rather than a parse attempt, so callers see
     * missing keys instead of an exception.
     */
    private Map<String, Object> fetchData(String path) throws IOException {
        String url = this.licenseServerConfig.getLicensingServerURL().toExternalForm() + path;

        String result = HttpUtils.doHttpGet(new URL(url), LicensingConstants.CONNECT_TIMEOUT,
                LicensingConstants.READ_TIMEOUT);

        return (result.length() > 0)
                ? JsonParserUtils.getDefault().jsonToMap(result)
                : new HashMap<>();
    }

    /**
     * Copies a fixed set of string fields from the reply's "object" submap into a new map. For
     * example, {"object":{"licenseKey":"K","Name":"N"}} gives licenseKey "K" and Name "N", with
     * the other four fixed keys present. "Name" and "Description" are added only when the server
     * sent them. If there is no "object" submap, the server's "messages" become an
     * UnlicensedFeatureException.
     */
    private Map<String, Object> activateResponse(Map<String, Object> values) throws UnlicensedFeatureException {
        if(values == null){
            throw new UnlicensedFeatureException("Licensing Server returned an empty response");
        }
        Map<String, Object> activation = new HashMap<String, Object>();
        Map<String, Object> result = MapUtils.mapFromMap(values, "object");

        if (result != null) {
                activation.put("licenseKey", MapUtils.stringFromMap(result, "licenseKey"));
                activation.put("licensedTo", MapUtils.stringFromMap(result, "licensedTo"));
                activation.put("purchaseDate", MapUtils.stringFromMap(result, "purchaseDate"));
                activation.put("maintenanceExpiry", MapUtils.stringFromMap(result, "maintenanceExpiry"));
                activation.put("licensedToDepartment", MapUtils.stringFromMap(result, "licensedToDepartment"));
                if (result.containsKey("Name")) activation.put("Name", MapUtils.stringFromMap(result, "Name"));
                if (result.containsKey("Description")) activation.put("Description", MapUtils.stringFromMap(result, "Description"));
                return activation;
            }

            throw new UnlicensedFeatureException(MapUtils.stringsFromMap(values, "messages"));
    }

}
