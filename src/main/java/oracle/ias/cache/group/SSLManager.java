package oracle.ias.cache.group;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.ias.cache.commx.GroupConfig;

/**
 * Makes the SSL sockets of the group from the key store the configuration names. Its key pair
 * identifies this member, and its certificates are those the member trusts. The SSL config file
 * is a properties file: keyStorePassword, keyStoreType (the JDK's default type when absent) and
 * protocol (TLS when absent).
 */
class SSLManager {
  private SSLContext context_;

  SSLManager(GrpCommunication gcomm) throws Exception {
    GroupConfig config = gcomm.getGroupConfig();
    Properties p = new Properties();
    if (config.getSSLConfigFile() != null) {
      try (InputStream in = new FileInputStream(config.getSSLConfigFile())) { p.load(in); }
    }
    char[] password = p.getProperty("keyStorePassword", "").toCharArray();
    KeyStore ks = KeyStore.getInstance(p.getProperty("keyStoreType", KeyStore.getDefaultType()));
    try (InputStream in = new FileInputStream(config.getKeyStore())) { ks.load(in, password); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    context_ = SSLContext.getInstance(p.getProperty("protocol", "TLS"));
    context_.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
  }

  ServerSocket createSSLServerSocket(int port, int backlog, InetAddress addr) throws IOException {
    return context_.getServerSocketFactory().createServerSocket(port, backlog, addr);
  }

  Socket createSSLSocket(String host, int port) throws IOException {
    return context_.getSocketFactory().createSocket(host, port);
  }
}
