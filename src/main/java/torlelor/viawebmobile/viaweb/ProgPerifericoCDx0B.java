/*
 * Builds and reads command 11, which sends a list of function programming values to one peripheral
 * and gets back one result byte per function. Callers queue FuncaoProg objects. The first time the
 * size, bytes or timeout is asked for, each queued object is passed this command through
 * programarValor, and the programar overloads append encoded records to funcoesBytes. A reply is
 * parsed by the byte-array constructor into resultados, and processarErro pairs each result with
 * the queued function at the same index in the request.
 */
package torlelor.viawebmobile.viaweb;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import torlelor.viawebmobile.R;
import torlelor.viawebmobile.config.InstalacaoData;
import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.debug.Log;
import torlelor.viawebmobile.util.ByteUtil;

public class ProgPerifericoCDx0B extends BaseCampoDados {
    private static final byte RESULTADO_OK = 0;
    private static final byte RESULTADO_NAO_SUPORTADO = 1;
    private static final byte RESULTADO_PERIFERICO_NAO_EXISTE = 2;
    private static final byte RESULTADO_PROGRAMACAO_PARCIAL = 3;

    private byte periferico;
    private int qtdeFuncoes;
    private byte[] funcoesBytes;
    private byte[] resultados;
    /**
     * The order of this list sets the order of the records sent and the index used to match each
     * reply result.
     */
    private ArrayList<FuncaoProg> funcoes;

    ProgPerifericoCDx0B(byte periferico) {
        super((byte)11);
        this.periferico = periferico;
        qtdeFuncoes = 0;
        resultados = null;
        protocoloNovo = true;
    }

    public ProgPerifericoCDx0B() {
        this((byte)0);
    }

    public void adicionarProgramacao(FuncaoProg prog) {
        if (funcoes == null)
            funcoes = new ArrayList<>();
        funcoes.add(prog);
    }

    /**
     * When nothing is queued yet, the given list itself is kept rather than copied, so later
     * additions here also change the caller's list.
     */
    void adicionarProgramacao(ArrayList<FuncaoProg> funcoes) {
        if (this.funcoes == null)
            this.funcoes = funcoes;
        else
            this.funcoes.addAll(funcoes);
    }

    /**
     * Two requests of this type merge only when they target the same peripheral. Functions from
     * the other request are appended unless one with the same funcao number is already queued, in
     * which case the existing one is kept. Other types are passed to the base class.
     */
    @Override
    boolean anexarCampoDados(BaseCampoDados base) {
        if (base.getClass() == ProgPerifericoCDx0B.class) {
            ProgPerifericoCDx0B cd = (ProgPerifericoCDx0B)base;
            if (cd.periferico != this.periferico)
                return false;
            if (funcoes == null) {
                funcoes = cd.funcoes;
                return true;
            }

            if (cd.funcoes == null)
                return true;

            // adiciona apenas as funcoes ainda nao presentes
            for (FuncaoProg prog : cd.funcoes) {
                boolean achou = false;
                for (FuncaoProg p : funcoes)
                    if (p.funcao == prog.funcao) {
                        achou = true;
                        break;
                    }
                if (!achou)
                    funcoes.add(prog);
            }
        } else
            return super.anexarCampoDados(base);

        return true;
    }

    private void montarBytesProgramacao() {
        if (funcoes == null)
            return;

        for (FuncaoProg funcao : funcoes)
            funcao.programarValor(this);
    }

    /**
     * Appends a record made of a 2-byte function number, a 2-byte length and the value, high byte
     * first; for example, funcao 0x0105 with valor 7 adds 01 05 00 01 07 and raises qtdeFuncoes by
     * one.
     */
    void programar(int funcao, byte valor) {
        int idx;
        if (funcoesBytes == null) {
            funcoesBytes = new byte[5];
            qtdeFuncoes = 1;
            idx = 0;
        } else {
            idx = funcoesBytes.length;
            funcoesBytes = Arrays.copyOf(funcoesBytes, funcoesBytes.length + 5);
            qtdeFuncoes++;
        }

        funcoesBytes[idx] = ByteUtil.getMSB(funcao);
        funcoesBytes[idx + 1] = ByteUtil.getLSB(funcao);
        funcoesBytes[idx + 2] = 0;
        funcoesBytes[idx + 3] = 1;
        funcoesBytes[idx + 4] = valor;
    }

    void programar(int funcao, byte[] valor) {
        int idx;
        if (funcoesBytes == null) {
            funcoesBytes = new byte[valor.length + 4];
            qtdeFuncoes = 1;
            idx = 0;
        } else {
            idx = funcoesBytes.length;
            funcoesBytes = Arrays.copyOf(funcoesBytes, funcoesBytes.length + 4 + valor.length);
            qtdeFuncoes++;
        }

        funcoesBytes[idx] = ByteUtil.getMSB(funcao);
        funcoesBytes[idx + 1] = ByteUtil.getLSB(funcao);
        funcoesBytes[idx + 2] = ByteUtil.getMSB(valor.length);
        funcoesBytes[idx + 3] = ByteUtil.getLSB(valor.length);
        System.arraycopy(valor, 0, funcoesBytes, idx + 4, valor.length);
    }

    /**
     * The value is always written as exactly tamanho bytes: shorter text is padded with zeros and
     * longer text is cut off. For example, "AB" with tamanho 4 gives 41 42 00 00 after the 4-byte
     * header.
     */
    void programar(int funcao, String valor, int tamanho) {
        int idx;
        if (funcoesBytes == null) {
            funcoesBytes = new byte[tamanho + 4];
            qtdeFuncoes = 1;
            idx = 0;
        } else {
            idx = funcoesBytes.length;
            funcoesBytes = Arrays.copyOf(funcoesBytes, funcoesBytes.length + 4 + tamanho);
            qtdeFuncoes++;
        }
        funcoesBytes[idx] = ByteUtil.getMSB(funcao);
        funcoesBytes[idx + 1] = ByteUtil.getLSB(funcao);
        funcoesBytes[idx + 2] = ByteUtil.getMSB(tamanho);
        funcoesBytes[idx + 3] = ByteUtil.getLSB(tamanho);
        byte[] bytes;
        try {
            bytes = valor.getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            bytes = valor.getBytes();
        }

        // completa com zeros ate o tamanho fixo
        for (int i = 0; i < tamanho; i++)
            funcoesBytes[idx + 4 + i] = (i < bytes.length) ? bytes[i] : 0;
    }

    @Override
    int getSingleByteArraySize() {
        if (funcoesBytes == null)
            montarBytesProgramacao();

        int resp = (funcoesBytes != null) ? funcoesBytes.length : 0;
        return (resp + super.getSingleByteArraySize() + 5);
    }

    @Override
    int preencherByteArray(byte[] bytes, int idx) {
        if (funcoesBytes == null)
            montarBytesProgramacao();

        idx = super.preencherByteArray(bytes, idx);
        bytes[idx] = periferico;
        if (funcoesBytes != null) {
            System.arraycopy(funcoesBytes, 0, bytes, idx + 1, funcoesBytes.length);
            idx += funcoesBytes.length;
        }
        // Zeros fill idx+1 through idx+4, after the last record, and the returned index points
        // past them, which matches the size reported above.
        Arrays.fill(bytes, idx + 1, idx + 5, (byte) 0);
        return idx + 5;
    }

    @Override
    int getSingleTimeout() {
        if (funcoesBytes == null)
            montarBytesProgramacao();
        // Adds 300 per encoded function; for example, 3 functions add 900 to the base timeout.
        return super.getSingleTimeout() + qtdeFuncoes * 300;
    }

    /**
     * tamanhoRecebido, set by the base constructor, gives the number of result bytes after the
     * base header, and at least one is required.
     */
    ProgPerifericoCDx0B(byte[] bytes, int idx) throws AppException {
        super(Byte.valueOf((byte)11), bytes, idx);

        periferico = 0;
        idx += super.getSingleByteArraySize();
        if (tamanhoRecebido < 1)
            throw new AppException("Formato invalido");

        resultados = new byte[tamanhoRecebido];
        System.arraycopy(bytes, idx, resultados, 0, tamanhoRecebido);
        protocoloNovo = true;
    }

    @Override
    Boolean processarResposta(BaseCampoDados cd, InstalacaoData data, Log log) {
        return null;
    }

    /**
     * Scans the results in order and returns an exception for the first code 1, 2 or 3. Any other
     * code counts as success and stores the request's function at the same index into the
     * peripheral's function map, which is looked up by the request's peripheral address. Functions
     * recorded before a failing result stay recorded. Returns null when every result succeeds or
     * there are no results.
     */
    @Override
    AppException processarErro(BaseCampoDados cd, InstalacaoData data, Log log) {
        ProgPerifericoCDx0B pcd = null;
        PerifericoData periferico = null;

        if ((cd != null) && (cd.getClass() == ProgPerifericoCDx0B.class))
            pcd = (ProgPerifericoCDx0B)cd;

        if ((data.perifericos != null) && (pcd != null))
            periferico = data.perifericos.get(pcd.periferico);
        int tam = (resultados != null) ? resultados.length : 0;
        for (int i = 0; i < tam; i++)
            switch (resultados[i]) {
                case RESULTADO_NAO_SUPORTADO:
                    log.write("Erro: programacao nao suportada");
                    return new AppException(R.string.Programacao_nao_suportada);
                case RESULTADO_PERIFERICO_NAO_EXISTE:
                    log.write("Erro: periferico nao responde");
                    return new AppException(R.string.Periferico_nao_responde);
                case RESULTADO_PROGRAMACAO_PARCIAL:
                    log.write("Erro: nao foi possivel programar todas as funcoes");
                    return new AppException(R.string.Nao_foi_possivel_programar_todas_as_funcoes);
                default:
                    log.write("Programado com sucesso!");
                    FuncaoProg prog = null;
                    if ((pcd != null) && (pcd.funcoes != null))
                        prog= pcd.funcoes.get(i);
                    if ((prog != null) && (periferico != null)) {
                        if (periferico.funcoes == null)
                            periferico.funcoes = new SparseArray<>();
                        periferico.funcoes.put(prog.funcao, prog);
                    }
            }
        return null;
    }
}
