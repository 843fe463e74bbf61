package br.soltabex.util;

/**
 * Resultado de uma chamada: um código (0 indica sucesso) e uma mensagem.
 */
public class ProtocoloResposta {

    /**
     * Both fields are final, so a response never changes after it is returned.
     */
    private final int codigo;

    private final String mensagem;

    public ProtocoloResposta(int codigo, String mensagem) {
        this.codigo = codigo;
        this.mensagem = mensagem;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getMensagem() {
        return mensagem;
    }
}
