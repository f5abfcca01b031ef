/*
 * Reads programming functions from one peripheral. The request carries command byte 0x0C, the
 * peripheral byte and a two-byte code for each queued FuncaoProg, and the reply is parsed into
 * parallel lists of function codes and value bytes. Callers queue functions with adicionarLeitura
 * before sending, and requests for the same peripheral merge without duplicate codes.
 * processarResposta runs on the reply with the original request, lets each queued FuncaoProg pull
 * its value through lerBytes and the typed readers, and stores the functions on the matching
 * PerifericoData.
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

public class LerPerifericoCDx0C extends BaseCampoDados {
    private byte periferico;
    private ArrayList<FuncaoProg> funcoes;
    /**
     * Parallel lists filled only by the parsing constructor: index i of valoresBytes holds the
     * value of the code at index i here.
     */
    private ArrayList<Integer> funcoesLidas;
    private ArrayList<byte[]> valoresBytes;

    LerPerifericoCDx0C(byte periferico) {
        super(((byte) 0x0C));
        this.periferico = periferico;
        this.protocoloNovo = true;
    }

    public LerPerifericoCDx0C() {
        this((byte) 0);
    }

    public void adicionarLeitura(FuncaoProg funcao) {
        if (this.funcoes == null)
            this.funcoes = new ArrayList<>();
        this.funcoes.add(funcao);
    }

    /**
     * When nothing is queued yet, the given list is kept as the same object, so later additions
     * also land in the caller's list.
     */
    public void adicionarLeitura(ArrayList<FuncaoProg> funcao) {
        if (this.funcoes == null)
            this.funcoes = funcao;
        else
            this.funcoes.addAll(funcao);
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados campoComparar) {
        if (campoComparar.getClass() == LerPerifericoCDx0C.class) {
            LerPerifericoCDx0C cdx0c = ((LerPerifericoCDx0C) campoComparar);
            // Returning false keeps requests for different peripherals separate.
            if (cdx0c.periferico != this.periferico)
                return false;
            if (this.funcoes == null)
                this.funcoes = cdx0c.funcoes;
            else if (cdx0c.funcoes != null) {
                for (FuncaoProg funcaoProg : cdx0c.funcoes) {
                    boolean existe = false;
                    for (FuncaoProg f : this.funcoes) {
                        // Duplicates are matched by function code only, and the function already
                        // queued is kept.
                        if (f.funcao == funcaoProg.funcao) {
                            existe = true;
                            break;
                        }
                    }
                    if (!existe)
                        this.funcoes.add(funcaoProg);
                }
            }
            return true;
        } else {
            return super.anexarCampoDados(campoComparar);
        }
    }

    @Override
    int getSingleByteArraySize() {
        int tamanhoListaFuncoes = 0;
        if (this.funcoes != null)
            tamanhoListaFuncoes = this.funcoes.size();

        // One peripheral byte plus two bytes per function; for example, 3 functions need the base
        // size plus 7.
        return super.getSingleByteArraySize() + (tamanhoListaFuncoes * 2) + 1;
    }

    @Override
    int preencherByteArray(byte[] arr, int offSet) {
        int pos = super.preencherByteArray(arr, offSet);

        arr[pos++] = this.periferico;
        if (this.funcoes != null) {
            for (FuncaoProg func : this.funcoes) {
                // Each code is written high byte first, matching the order in which the reply
                // parser reads codes.
                arr[pos++] = ByteUtil.getMSB(func.funcao);
                arr[pos++] = ByteUtil.getLSB(func.funcao);
            }
        }
        return pos;
    }

    @Override
    int getSingleTimeout() {
        int tamanhoListaFuncoes = 0;
        if (this.funcoes != null)
            tamanhoListaFuncoes = this.funcoes.size();
        // Allows 200 extra per queued function; for example, 5 functions add 1000.
        return super.getSingleTimeout()
                + (tamanhoListaFuncoes * 200);
    }

    LerPerifericoCDx0C(byte[] recebido, int offSet) throws AppException {
        super(((byte) 0x0C), recebido, offSet);

        int pos = offSet + super.getSingleByteArraySize();
        int posAux = 0;
        this.periferico = 0;
        this.funcoesLidas = new ArrayList<>();
        this.valoresBytes = new ArrayList<>();

        // Each record is a 2-byte code, a 2-byte length and then that many value bytes. For
        // example, code 0x0102 with length 3 uses 7 bytes. A header that does not fit throws
        // "Formato invalido", and a value that overruns throws "Tamanho nao confere".
        while (posAux < tamanhoRecebido) {
            if (tamanhoRecebido >= posAux + (4)) {
                int funcao = ByteUtil.getInt(recebido[pos + posAux], recebido[pos + posAux + 1]);
                int tamValor = ByteUtil.getInt(recebido[pos + posAux + 2], recebido[pos + posAux + 3]);
                posAux += 4;

                // A zero code with zero length ends the list early.
                if (funcao == 0 && tamValor == 0)
                    break;

                // A record with length 0 is still listed, with a null value.
                byte[] valor = null;
                if (tamanhoRecebido >= posAux + tamValor) {
                    if (tamValor > 0) {
                        valor = Arrays.copyOfRange(recebido, pos + posAux, pos + posAux + tamValor);
                    }
                    this.funcoesLidas.add(funcao);
                    this.valoresBytes.add(valor);
                } else {
                    throw new AppException("Tamanho nao confere");
                }
                posAux += tamValor;
            } else {
                throw new AppException("Formato invalido");
            }
        }
        this.protocoloNovo = true;
    }

    byte[] lerBytes(int funcao) {
        byte[] valor = null;
        if (this.funcoesLidas != null && this.valoresBytes != null) {
            for (int i = 0; i < this.funcoesLidas.size(); ++i) {
                // The first matching code wins. The result is null when the code is absent or its
                // value was empty.
                if (this.funcoesLidas.get(i) == funcao) {
                    if (i < this.valoresBytes.size())
                        valor = this.valoresBytes.get(i);
                    break;
                }

            }
        }

        return valor;
    }

    Byte lerByte(int funcao) {
        Byte retorno = null;
        byte[] valores = lerBytes(funcao);
        if (valores != null && valores.length >= 1)
            retorno = valores[0];

        return retorno;
    }

    String lerHexa(int funcao) {
        String retorno = null;
        byte[] valores = lerBytes(funcao);
        if (valores != null) {
            retorno = ByteUtil.toHexUpperString(valores);
        }

        return retorno;
    }

    String lerString(int funcao) {
        String retorno = null;
        byte[] valores = lerBytes(funcao);
        if (valores != null) {
            int char0 = 0;

            // Stops at the first zero byte. ISO-8859-1 maps each byte to exactly one character.
            while (char0 < valores.length && valores[char0] != 0) {
                char0++;
            }
            retorno = new String(valores, 0, char0, StandardCharsets.ISO_8859_1);
        }

        return retorno;
    }

    @Override
    AppException processarErro(BaseCampoDados campoDados, InstalacaoData installData, Log log) {
        // Returns the sync-failure exception only when the paired request is missing or of another
        // type; otherwise it returns null.
        if (campoDados == null || campoDados.getClass() != LerPerifericoCDx0C.class) {
            log.write("Resposta de um LerPerifericoCDx0C, mas ERRO comando gerado era %s",
                    campoDados != null ? campoDados.toString() : "null");
            return new AppException(R.string.Falha_na_sincronizacao_do_comando_com_a_resposta);
        } else return null;
    }

    @Override
    Boolean processarResposta(BaseCampoDados campoDados, InstalacaoData installData, Log log) {
        // The result is false when the paired request is not a LerPerifericoCDx0C, null when no
        // function reports leituraVaiProgramar, and false otherwise.
        Boolean ret = false;
        if (campoDados != null && campoDados.getClass() == LerPerifericoCDx0C.class) {
            LerPerifericoCDx0C comando = (LerPerifericoCDx0C) campoDados;
            PerifericoData p = null;
            if (installData.perifericos != null) {
                p = installData.perifericos.get(comando.periferico);
            }
            boolean vaiProgramar = false;
            if (comando.funcoes != null) {
                // The function map is created only for a known peripheral. When the peripheral is
                // unknown, values are still read into the FuncaoProg objects but not stored.
                if (p != null && p.funcoes == null) {
                    p.funcoes = new SparseArray<>();
                }
                for (FuncaoProg funcao : comando.funcoes) {
                    funcao.lerValor(this);
                    if (p != null)
                        p.funcoes.put(funcao.funcao, funcao);

                    if (!vaiProgramar)
                        vaiProgramar = funcao.leituraVaiProgramar();
                }
            }
            log.write("Resposta de um LerPerifericoCDx0C %s com %d funcoes (%d armazenadas)", toString(),
                    this.funcoesLidas != null ? this.funcoesLidas.size() : 0,
                    comando.funcoes != null ? comando.funcoes.size() : 0);
            if (!vaiProgramar)
                ret = null;
        }
        return ret;
    }
}
