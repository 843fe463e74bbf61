package br.soltabex.util;

/**
 * Base das classes que informam o resultado da última chamada por meio de um ProtocoloResposta.
 */
public abstract class DsUtils {

    /**
     * Stays null until setResposta is first called.
     */
    private ProtocoloResposta resposta;

    /**
     * A new object replaces the old one, so results already handed out keep their values.
     */
    protected void setResposta(int codigo, String mensagem) {
        this.resposta = new ProtocoloResposta(codigo, mensagem);
    }

    protected ProtocoloResposta getResposta() {
        return resposta;
    }

    /**
     * @return o resultado da última chamada, ou null antes da primeira chamada
     */
    public abstract ProtocoloResposta ProtocoloResposta();
}
