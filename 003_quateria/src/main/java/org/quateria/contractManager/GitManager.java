/*
 * Keeps a local copy of a remote Git repository in sync through JGit, using username and password
 * credentials. cloneOrPull tries a clone first and falls back to pull. Both methods report success
 * as a boolean and log progress and errors through the shared Logger. Each call reads the URI and
 * credentials from the fields, so the setters change later calls.
 */
package org.quateria.contractManager;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.quateria.util.Logger;

public class GitManager {
	private String repositoryURI;
	private Logger logger;
	private String username;
	private String password;

	public GitManager(String repositoryURI, Logger logger, String username, String password) {
		this.repositoryURI = repositoryURI;
		this.logger = logger;
		this.username = username;
		this.password = password;
	}

	/**
	 * Opens localPath as an existing repository and pulls into it; any exception, including a
	 * missing repository, is logged and gives false.
	 */
	public boolean pull(String localPath) {
		this.logger.log_srvMsg("GitManager", "Client", Logger.INFO,
				localPath + "already exist. Trying to pull " + this.repositoryURI + "...");
		try {
			Git.open(new File(localPath)).pull()
					.setCredentialsProvider(new UsernamePasswordCredentialsProvider(this.username, this.password))
					.call();
			this.logger.log_srvMsg("GitManager", "Client", Logger.INFO, "QuateriaScriptsTest is up to date");
		} catch (Exception e) {
			this.logger.log_srvMsg("GitManager", "Client", Logger.ERR, e);

			return false;
		}
		return true;
	}

	public boolean cloneOrPull(String localPath) {
		try {
			this.logger.log_srvMsg("GitManager", "Client", Logger.INFO,
					"Trying to clone " + this.repositoryURI + "...");
			Git.cloneRepository().setURI(this.repositoryURI).setDirectory(new File(localPath))
					.setCredentialsProvider(new UsernamePasswordCredentialsProvider(this.username, this.password))
					.call();
			this.logger.log_srvMsg("GitManager", "Client", Logger.INFO,
					"Clone " + this.repositoryURI + " done.");
			return true;
		} catch (JGitInternalException e) {
			return this.pull(localPath);
		} catch (GitAPIException e) {
			this.logger.log_srvMsg("SmartContractsExample", "Client", Logger.ERR, e);
			return false;
		}
	}

	public String getRepositoryURI() {
		return repositoryURI;
	}

	public void setRepositoryURI(String repositoryURI) {
		this.repositoryURI = repositoryURI;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
