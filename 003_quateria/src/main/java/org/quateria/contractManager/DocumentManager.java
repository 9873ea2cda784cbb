/*
 * Keeps a local git clone of one service's repository and confirms that a file inside it matches a
 * client-supplied signature. The repository URL is baseUrl + service + ".git", and the clone lives
 * in base path + "/git/" + service. sync compares the Base64 text of the file's SHA-256 hash with
 * the given bytes. On a mismatch it pulls and checks once more; when the file does not exist yet,
 * it clones or pulls and then checks.
 */
package org.quateria.contractManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.quateria.util.Logger;

public class DocumentManager {

    private GitManager gitManager;
    private Logger logger;
    private String gitDirectoryPath;
    /** the local clone of the service's repository */
    private String localPath;

    public DocumentManager(String baseUrl, String service, String user, String psw, Logger logger) {
        this.logger = logger;
        gitDirectoryPath = logger.getBasePath() + "/git";
        this.localPath = this.gitDirectoryPath + "/" + service;
        this.gitManager = new GitManager(baseUrl+service+".git", logger, user, psw);
    }

    /**
     * Checks the local file against the signature, pulling or cloning the repository if needed.
     *
     * @param documentId path to file to sync
     * @param clientSign expected Base64-encoded SHA-256 of the file
     * @return true if the file matches the signature
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public boolean sync(String documentId, byte[] clientSign) throws NoSuchAlgorithmException, IOException {

        // documentId starts with the service segment, so "svc/a.js" resolves to
        // <base>/git/svc/a.js inside localPath.
        String filePath = this.gitDirectoryPath + "/" + documentId;
        try {
            if(checkSign(filePath, clientSign)) return true;
            else if (!this.gitManager.pull(this.localPath)) {
                logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR ,"pull " +
                        this.gitManager.getRepositoryURI() + " failed");
                return false;
            } else if (checkSign(filePath, clientSign)) return true;
            else {
                logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR ,
                        "signature wrong after pull for " + this.gitManager.getRepositoryURI());
                return false;
            }
        } catch (NoSuchFileException e) {
            logger.log_srvMsg("SmartContractsExample", "TableCallback", Logger.WARNING, e);
            if (!this.gitManager.cloneOrPull(this.localPath)) {
                logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR ,
                        "cloneOrPull " + this.gitManager.getRepositoryURI() + " failed");
                return false;
            } else if (!checkSign(filePath, clientSign)) {
                logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR ,"signature wrong after pull for " + this.gitManager.getRepositoryURI());
                return false;
            }
            return true;

        } catch (IOException e) {
            // Any other read or git I/O error gives false instead of propagating.
            logger.log_srvMsg("ContractManager", "DocumentManager", Logger.ERR, e);
            return false;
        }
    }

    public boolean sync(String baseUrl) {
        // Clones or pulls the repository without checking any file.
        return this.gitManager.cloneOrPull(this.localPath);
    }

    private boolean checkSign(String path, byte[] clientSign) throws NoSuchAlgorithmException, IOException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(file);
        // clientSign must hold the ASCII bytes of the Base64 text, not the raw digest; a 32-byte
        // hash encodes to 44 characters, and any length difference fails Arrays.equals.
        return Arrays.equals(Base64.getEncoder().encode(hash), clientSign);
    }

    public Path getFilePath(String path) {
        // Resolves relative to the clone root, whereas sync resolves documentId against the git
        // directory.
        return Paths.get(this.localPath, path);
    }
}
