/*
 * Installs a server's certificate from the command-line host, port and alias, then prints whether
 * it worked and the code and message of the call's ProtocoloResposta.
 */
import br.soltabex.util.ProtocoloResposta;
import br.soltabex.ws.CertificadoSSL;
import br.soltabex.ws.InstalarCertificadoSSL;

/**
 * Uso: java -cp target/classes exemplo/Exemplo.java HOST PORTA ALIAS
 */
public class Exemplo {

    public static void main(String[] args) {
        InstalarCertificadoSSL instalador = new InstalarCertificadoSSL();
        // A non-numeric port makes Integer.parseInt throw NumberFormatException, and fewer than
        // three arguments make args indexing throw ArrayIndexOutOfBoundsException.
        boolean instalado = instalador.instalarCertificado(new CertificadoSSL(args[0], Integer.parseInt(args[1]), args[2]));
        System.out.println("instalado: " + instalado);
        // Read only after instalarCertificado, since it reports the most recent call.
        ProtocoloResposta resposta = instalador.ProtocoloResposta();
        System.out.println("codigo: " + resposta.getCodigo() + " mensagem: " + resposta.getMensagem());
    }
}
