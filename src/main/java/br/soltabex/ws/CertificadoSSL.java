package br.soltabex.ws;

/**
 * Host, porta (0 usa a 443) e alias do certificado a instalar.
 */
public class CertificadoSSL {

    private final String host;

    private final int porta;

    private final String alias;

    /**
     * Nothing is checked here. Null host or alias and any port are stored as given.
     */
    public CertificadoSSL(String host, int porta, String alias) {
        this.host = host;
        this.porta = porta;
        this.alias = alias;
    }

    public String getHost() {
        return host;
    }

    public int getPorta() {
        return porta;
    }

    public String getAlias() {
        return alias;
    }
}
