/*
 * Keeps installed JavaScript contracts in two lookup maps, one by name and one by id, plus a
 * public table of contract descriptions, and compiles and runs their scripts through the JDK
 * scripting API. The git-backed loadContract first checks that the path stays inside one service
 * directory under the git folder. It then has DocumentManager sync the file and verify its SHA-256
 * signature, uninstalls any earlier entry of that name, and installs a new Quateria_Contract whose
 * name and URL are both the local file path. Installing creates a ContractHousing, registers it in
 * both maps and the table, and compiles the script at once. runScript and runFunction compile on
 * demand when no script is stored and return "" when compilation failed.
 */
package org.quateria.contractManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.quateria.util.Logger;

/**
 * This is the main class for smartContractManager. smartContracts are loaded from git with this class
 *
 */
public class ContractManager {

    /**
     * Source of the base path read once in the constructor; setLogger swaps the logger but leaves
     * basePath and gitDirectoryPath unchanged.
     */
    private Logger logger;


    /** Maps contract name to ContractHousing */
    private final Map<String, ContractHousing> contractHousings = new HashMap<String, ContractHousing>();
    /** Maps contract ID to ContractHousing */
    private final Map<BigDecimal, ContractHousing> contractIdToHousingMap = new HashMap<BigDecimal, ContractHousing>();

    /**
     * A hash table indexed by the contract name, and the corresponding value
     * is a Contract Object.
     */
    public Hashtable<String, Quateria_Contract> contractsList = new Hashtable<String, Quateria_Contract>();


    /** Name of the service class */
    public String serviceClassName;
    boolean debug = false;
    /**
     * Holds the properties location only while createContractHousing is running.
     */
    private String tmpString;
    /**
     * Ends with "/" after construction, so plain concatenation such as basePath + "git/" forms a
     * valid path.
     */
    private String basePath;
    /**
     * Root of the local clones; contracts loaded from git are named by this prefix plus their
     * relative path.
     */
    private String gitDirectoryPath;

    public ContractManager(Logger logger){
        this.logger = logger;
        basePath = logger.getBasePath();
        // For example a base path of "/data" becomes "/data/", and gitDirectoryPath becomes
        // "/data/git/".
        if (!basePath.endsWith("/")) basePath += "/";
        gitDirectoryPath = basePath + "git/";
        File file = new File(basePath + "contractManager.prop");
        //create File if not exist
        try {
            // createNewFile leaves an existing file untouched. This file is later used as the
            // PropertiesUrl of every contract built by loadContract.
            file.createNewFile();
        } catch (IOException e) {
            // A failure to create the file is only logged, and construction carries on.
            logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
        }

        this.initialize();

    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setID(int id) {
    }

    public void shutdown() {
    }

    /**
     * Define the internal list of contracts
     */
    public void setContractsList(Hashtable<String, Quateria_Contract> contracts_list_description) {
        // Only the description table is replaced; the name and id maps are not changed, so
        // getQuateria_Contract still answers from installed housings.
        this.contractsList = contracts_list_description;
    }

    /**
     * Get the internal list of contracts
     */
    public Hashtable<String, Quateria_Contract> getContractsList() {
        return this.contractsList;
    }

    public void initialize() {

    }

    /**
     * Create ContractHousing.
     *
     * @throws RemoteException
     */
    private ContractHousing createContractHousing(Quateria_Contract quateria_contract, URL ContractURL) throws RemoteException, IOException {

        ContractHousing contractHousing;
        URL PropertiesURL = null;

        String name = quateria_contract.Name;
        logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager createContractHousing contractName " + name + " ContractUrl " + ContractURL);

        // A value beginning with "http" (which includes "https") is parsed as a URL; anything else
        // is taken as a file path, with relative paths resolving against the working directory.
        tmpString = quateria_contract.PropertiesUrl;
        // A null or empty PropertiesUrl leaves PropertiesURL null, and the housing is built
        // without properties.
        if (tmpString != null && !tmpString.isEmpty()) {
            if(tmpString.startsWith("http")) PropertiesURL = new URL(tmpString);
            else PropertiesURL = new File(tmpString).toURI().toURL();
            if (PropertiesURL == null) {
                throw new FileNotFoundException("PropertiesUrl [" + PropertiesURL + "] not found");
            }
        }

        logger.log_srvMsg("ContractManager", "", Logger.INFO, "ScriptHousing name : " + name + " ContractUrl " + ContractURL + " PropertiesUrl " + PropertiesURL);

        contractHousing = new ContractHousing(name, ContractURL, PropertiesURL);
        // The contract is attached to the housing so that lookups by name or id can return it
        // later.
        contractHousing.setQuateria_Contract(quateria_contract);

        return contractHousing;

    }

    private boolean isLoaded(String contractName) {
        // Checks only the name map, so an id already in use under a different name is not
        // detected.
        return contractHousings.containsKey(contractName);
    }

    /**
     * Install a contract from its ContractUrl (http URL or local file path)
     *
     */
    public void installContract(Quateria_Contract quateria_contract) throws Exception {
        URL url;
        String alinkUrl;
        String contractName;

        alinkUrl = quateria_contract.ContractUrl;
        contractName = quateria_contract.Name;
        try {
            logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Using contract contractName: " + contractName);
            // Installing a name that is already loaded does nothing, so a caller replacing a
            // contract must uninstall it first, as loadContract does.
            if (!isLoaded(contractName)) {
                if(alinkUrl.startsWith("http")) url = new URL(alinkUrl);
                else url = new File(alinkUrl).toURI().toURL();
                if (url == null) {
                    throw new FileNotFoundException("XML Location [" + alinkUrl + "] not found");
                }
                installContract(url, quateria_contract);
            }

        } catch (IOException e) {
            // Only IOExceptions, such as a malformed URL, are wrapped as RemoteException; other
            // exceptions from the inner install propagate unchanged.
            throw new RemoteException("Error installing contract", e);
        }
    }

    /**
     * Uninstall a contract by name
     */
    private void uninstallContract(String contractName) {
        logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Uninstalling contract: " + contractName);
        ContractHousing contractHousing = contractHousings.get(contractName);
        if (contractHousing == null) {
            logger.log_srvMsg("ContractManager", "", Logger.ERR, "ContractManager Contract not found when attempting to uninstall '" + contractName + "'");
            return;
        }

        // The id is read before the removals so that both maps, and the description table below,
        // lose their entries.
        BigDecimal id = contractHousing.getQuateria_Contract().getId();
        contractHousings.remove(contractName);
        contractIdToHousingMap.remove(id);

        // Remove contract description from the contract list
        contractsList.remove(contractName);
    }

    /**
     * Uninstall a contract by id
     */
    private void uninstallContract(BigDecimal contractId) {
        logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Uninstalling contract: " + contractId);
        ContractHousing contractHousing = contractIdToHousingMap.get(contractId);
        if (contractHousing == null) {
            logger.log_srvMsg("ContractManager", "", Logger.ERR, "ContractManager Contract not found when attempting to uninstall '" + contractId + "'");
            return;
        }

        String contractName = contractHousing.getName();
        contractHousings.remove(contractName);
        contractIdToHousingMap.remove(contractId);
    }


    public Quateria_Contract getQuateria_Contract(String contractName) {
        Quateria_Contract contract = null;
        // Returns null for an unknown name, whereas getContractContext throws
        // UnknownContractException.
        ContractHousing contractHousing = contractHousings.get(contractName);
        if (contractHousing != null) {
            contract = contractHousing.getQuateria_Contract();
        }
        return contract;
    }

    public Quateria_Contract getQuateria_Contract(BigDecimal contractId) {
        Quateria_Contract contract = null;
        ContractHousing contractHousing = contractIdToHousingMap.get(contractId);
        if (contractHousing != null) {
            contract = contractHousing.getQuateria_Contract();
        }
        return contract;
    }

    public ContractHousing getContractHousing(String contractName) {
        ContractHousing contractHousing = contractHousings.get(contractName);
        return contractHousing;
    }

    public ContractHousing getContractHousing(BigDecimal contractId) {
        ContractHousing contractHousing = contractIdToHousingMap.get(contractId);
        return contractHousing;
    }

    public ScriptContext getContractContext(String contractName) throws RemoteException, UnknownContractException {
        ContractHousing contractHousing;
        contractHousing = contractHousings.get(contractName);
        if (contractHousing != null) {
            return contractHousing.getContext();
        } else {
            // Thrown for unknown names, so runScript(String) and runFunction(String, ...) stop
            // here before using the housing.
            throw new UnknownContractException(contractName);
        }
    }

    public ScriptContext getContractContext(BigDecimal contractId) throws RemoteException, UnknownContractException {
        ContractHousing contractHousing;
        contractHousing = contractIdToHousingMap.get(contractId);
        if (contractHousing != null) {
            return contractHousing.getContext();
        } else {
            throw new UnknownContractException(contractId);
        }
    }

    public CompiledScript loadScript(String contractName) throws Exception {
        // Precondition: the name must already be installed, since the housing is taken from the
        // name map.
        return loadScript(getContractHousing(contractName));
    }

    private CompiledScript loadScript(ContractHousing contractHousing) throws Exception {
        logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager loadScript script " + contractHousing.getContractUrl());

        // Each load builds a fresh manager and engine, so every compiled script has its own engine
        // and global scope. The cast below requires the "js" engine to support compilation.
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("js");
        Compilable compEngine = (Compilable) engine;
        URL url = contractHousing.getContractUrl();
        CompiledScript compiledScript = null;
        // try-with-resources closes the stream. InputStreamReader without a charset decodes with
        // the platform default.
        try (BufferedReader scriptReader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            compiledScript = compEngine.compile(scriptReader);
        } catch (ScriptException e) {
            // A compile error is only logged; the null script is still stored, so the next run
            // tries to compile again.
            logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
        }
        contractHousing.setScript(compiledScript);

        return compiledScript;
    }

    public Object runScript(String contractName) throws Exception {
        // The context comes from getContractContext, which throws for unknown names.
        return runScript(getContractHousing(contractName), getContractContext(contractName));
    }

    public Object runScript(ContractHousing contractHousing, ScriptContext context) throws Exception {

        CompiledScript compiledScript = contractHousing.getScript();
        // Compiles on demand when the housing has no stored script, for example after an earlier
        // compile error.
        if (compiledScript == null) {
            compiledScript = loadScript(contractHousing);
        }
        // a script that does not compile was logged by loadScript and gives ""
        if (compiledScript == null) {
            return "";
        }
        // The default "" is also the result when evaluation throws a ScriptException.
        Object result = "";
        try {
            logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager running script " + contractHousing.getContractUrl());
            // Evaluates in the housing's own context, so the script's globals live in that
            // context's bindings.
            result = compiledScript.eval(context);
        } catch (ScriptException e) {
            logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
        }
        return result;
    }

    public Object runFunction(String contractName, String functionName, Object... args) throws Exception {
        return runFunction(getContractHousing(contractName), getContractContext(contractName), functionName, args);
    }

    public Object runFunction(ContractHousing contractHousing, ScriptContext context, String functionName, Object... args) throws Exception {
        CompiledScript compiledScript = contractHousing.getScript();
        if (compiledScript == null) {
            compiledScript = loadScript(contractHousing);
        }
        // a script that does not compile was logged by loadScript and gives ""
        if (compiledScript == null) {
            return "";
        }
        Object result = "";
        try {
            logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager runFunction " + contractHousing.getContractUrl() + " function=" + functionName);
            // The whole script is evaluated in the engine's default context on every call, so that
            // its top-level functions exist before invokeFunction looks them up. Its top-level
            // statements therefore run again on each call.
            compiledScript.eval();
            Invocable inv = (Invocable) compiledScript.getEngine();
            // An undefined function name raises NoSuchMethodException, which is not a
            // ScriptException and propagates to the caller.
            result = inv.invokeFunction(functionName, args);
        } catch (ScriptException e) {
            logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
        }
        return result;
    }

    public Collection<String> getContractList() {
        // Builds a new, alphabetically sorted list of names, so changes to it do not affect the
        // maps.
        ArrayList<String> loadedScripts = new ArrayList<String>();
        for (ContractHousing contractHousing : contractHousings.values()) {
            loadedScripts.add(contractHousing.getName());
        }
        Collections.sort(loadedScripts);
        return loadedScripts;
    }

    public Object getLogger() {
        return logger;
    }

    private void installContract(URL url, Quateria_Contract quateria_contract) throws Exception {
        ContractHousing contractHousing;
        String contractName = quateria_contract.Name;
        logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager installContract contractName " + contractName);

        try {
            logger.log_srvMsg("ContractManager", "", Logger.INFO, "ContractManager Using contract contractName: " + contractName);
            // Rechecked here because this overload does its own lookup before registering.
            if (!isLoaded(contractName)) {
                if (url == null) {
                    throw new FileNotFoundException("ContractUrl [" + url + "] not found");
                }
                contractHousing = createContractHousing(quateria_contract, url);
                // A housing without a context is rejected as an invalid contract URL.
                if (contractHousing == null || contractHousing.getContext() == null) {
                    throw new RemoteException("Not a valid contract URL: " + url);
                }

                // The contract is registered under both its id and its name, so either form of
                // lookup and uninstall finds it.
                contractIdToHousingMap.put(quateria_contract.getId(), contractHousing);
                contractHousings.put(contractName, contractHousing);

                // Add to the list of available contracts
                contractsList.put(quateria_contract.getName(), quateria_contract);

                // Compiles straight away. A compile error is only logged, so the contract stays
                // registered with a null script and the install still succeeds.
                loadScript(contractHousing);
            }
        } catch (IOException e) {
            throw new RemoteException("Error installing contract", e);
        }
    }

    public void removeContract(String path) {
        // The path must be relative, like the filePath given to loadContract; for example
        // "svc/a.js" removes the contract named basePath + "git/svc/a.js".
        uninstallContract(this.gitDirectoryPath + path);
    }

    public boolean loadContract(String organization, String user, String psw, String filePath, byte[] signature) throws  NoSuchAlgorithmException, IOException {

        // The first path segment names the service repository; for example "payments/rules/a.js"
        // gives service "payments".
        String service = filePath.split("/")[0];
        if (!isInServiceDirectory(service, filePath)) {
            logger.log_srvMsg("ContractManager", "", Logger.ERR, "invalid contract path: " + filePath);
            return false;
        }
        String contractName = this.gitDirectoryPath + filePath;
        // A new DocumentManager is built on each call, with organization as the base URL, so the
        // repository URL is organization + service + ".git".
        DocumentManager docManager = new DocumentManager(organization, service, user, psw, logger);
        // sync returns true only once the local file's hash matches the signature, pulling or
        // cloning first if needed.
        if (docManager.sync(filePath, signature)) {

            // The old entry is removed first because installContract skips names that are already
            // loaded.
            if(this.contractsList.containsKey(contractName)) uninstallContract(contractName);
            Quateria_Contract quateria_contract = new Quateria_Contract();
            quateria_contract.setName(contractName);
            quateria_contract.setContractUrl(contractName);
            quateria_contract.setPropertiesUrl(this.basePath + "contractManager.prop");
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            quateria_contract.setCreated(ts);
            quateria_contract.setUpdated(ts);

            try {
                logger.log_srvMsg("ContractManager", "", Logger.INFO, "try to load script: " + contractName);
                // Any failure here is logged and reported as false, so callers get no exception
                // from installation.
                installContract(quateria_contract);
                return true;
            } catch (Exception e) {
                logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
                return false;
            }
        }
        return false;
    }

    private boolean isInServiceDirectory(String service, String filePath) {
        // For base /data/git: "svc/a.js" gives serviceDir /data/git/svc and target
        // /data/git/svc/a.js, so it passes. "svc/../x/a.js" resolves outside serviceDir and fails.
        // A service of ".." normalizes to /data, whose parent is not base. The bare "svc" fails
        // because target equals serviceDir.
        Path base = Paths.get(this.gitDirectoryPath).toAbsolutePath().normalize();
        Path serviceDir = base.resolve(service).normalize();
        Path target = base.resolve(filePath).normalize();
        // An absolute filePath such as "/etc/x" yields an empty service, so serviceDir equals
        // base, its parent differs from base, and the check fails.
        return base.equals(serviceDir.getParent()) && target.startsWith(serviceDir) && !target.equals(serviceDir);
    }

    public boolean loadContract(String contractName) throws IOException, NoSuchAlgorithmException {
        // Takes the name as both name and URL, with no path check and no signature sync; it can
        // therefore be an http URL or any file path.
        Quateria_Contract quateria_contract = new Quateria_Contract();
        quateria_contract.setName(contractName);
        quateria_contract.setContractUrl(contractName);
        quateria_contract.setPropertiesUrl(this.basePath + "contractManager.prop");
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        quateria_contract.setCreated(ts);
        quateria_contract.setUpdated(ts);

        try {
            logger.log_srvMsg("ContractManager", "", Logger.INFO, "try to load script: " + contractName);
            installContract(quateria_contract);
            return true;
        } catch (Exception e) {
            logger.log_srvMsg("ContractManager", "", Logger.ERR, e);
            return false;
        }
    }
}
