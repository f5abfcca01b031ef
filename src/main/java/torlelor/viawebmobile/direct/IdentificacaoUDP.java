/*
 * Builds and parses a UDP identification packet that follows the base packet header. The
 * no-argument constructor makes an outgoing request with fixed values, packing the dotted string
 * "3.5.2" into a software version number. The byte-array constructor parses only replies marked
 * 0x5A, reading model, hardware and software versions, a flags byte and a zero-terminated
 * description. getByteArraySize and toByteArray write the same fields in the same order that the
 * parser reads them. criarEquipamento combines a parsed reply with the sender's address and port
 * into an EquipamentoData.
 */
package torlelor.viawebmobile.direct;

import java.net.InetAddress;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.util.ByteUtil;

class IdentificacaoUDP extends BasePacoteUDP {
    private boolean isRequisicao;
    private int modelo;
    private int versaoHW, versaoSW;
    private boolean chavePresente;
    private boolean modoCadastroAutomatico;
    private String descricaoEqto;
    IdentificacaoUDP() {
        super((byte) 0);
        this.isRequisicao = true;
        this.modelo = 0;
        this.versaoHW = 0; // todo viaweb - mudar isso
        int versaoSW = 0;
        int numero = 0;
        int shift = 8;
        String strVersao = "3.5.2";
        // Each number between dots goes into its own 4-bit slot, starting at bit 8. For "3.5.2":
        // 3<<8 = 0x300, then 5<<4 = 0x50, and the trailing 2 is added after the loop, giving
        // 0x352. A number above 15 would overflow into the next slot.
        for (int i = 0; i < 5 && shift >= 0; i++) {
            char c = strVersao.charAt(i);
            if (Character.isDigit(c))
                numero = numero * 10 + Character.digit(c, 10);
            else if (c == '.') {
                versaoSW += numero << shift;
                shift -= 4;
                numero = 0;
            }
        }
        // The last component has no dot after it, so it is added here. It is skipped when it is
        // zero or when all three slots are already used.
        if (shift >= 0 && numero > 0)
            versaoSW += numero << shift;
        this.versaoSW = versaoSW;
        this.chavePresente = true; // todo viaweb - mudar isso
        this.modoCadastroAutomatico = true; // todo viaweb - mudar isso
        this.descricaoEqto = "Viaweb Mobile Android"; // todo viaweb - mudar isso
    }

    IdentificacaoUDP(byte[] dados, int indiceIni, int indiceFim) throws AppException {
        super((byte) 0, dados, indiceIni, indiceFim);
        int i = indiceIni + super.getByteArraySize();
        // At least 9 bytes must follow the base header: the marker, three 2-byte fields, the flags
        // byte and at least one more byte for the description or the terminator.
        if (indiceFim - i < 9)
            throw new AppException("Formato invalido");
        // toByteArray writes 0xA5 for a request and 0x5A for a reply, so this constructor rejects
        // anything that is not a reply.
        if (dados[i] != 0x5A)
            throw new AppException("Nao eh uma resposta de requisicao!");
        this.isRequisicao = false;
        this.modelo = ByteUtil.getInt(dados[i+1], dados[i+2]);
        this.versaoHW = ByteUtil.getInt(dados[i+3], dados[i+4]);
        this.versaoSW = ByteUtil.getInt(dados[i+5], dados[i+6]);
        byte flags = dados[i+7];
        // Bit 0 has the inverted sense: set means the key is absent. Bit 1 set means automatic
        // registration mode. toByteArray encodes the two bits the same way.
        this.chavePresente = (flags & 0x01) == 0;
        this.modoCadastroAutomatico = (flags & 0x02) == 0x02;
        StringBuilder sbEqto = new StringBuilder();
        // The description runs up to the first zero byte or up to indiceFim, whichever comes
        // first, with each byte becoming one char.
        for (i += 8; i < indiceFim; i++) {
            byte c = dados[i];
            if (c == 0)
                break;
            sbEqto.append((char)c);
        }
        this.descricaoEqto = sbEqto.toString();
    }

    @Override
    int getByteArraySize() {
        int size = super.getByteArraySize();
        size += 9; // Char[identificadorInicio] + Short[modelo] + Short[versaoHW] + Short[versaoSW] + Byte[flags] + Byte[terminador]
        // The length is counted as one byte per description character; the terminator is already
        // included in the 9.
        size += this.descricaoEqto.length();
        return size;
    }

    @Override
    byte[] toByteArray() {
        byte[] dados = super.toByteArray();
        // The fields are written just past the base header, at the offset given by the base class
        // size.
        int i = super.getByteArraySize();
        dados[i++] = (byte)(this.isRequisicao ? 0xA5 : 0x5A);
        dados[i++] = ByteUtil.getMSB(this.modelo);
        dados[i++] = ByteUtil.getLSB(this.modelo);
        dados[i++] = ByteUtil.getMSB(this.versaoHW);
        dados[i++] = ByteUtil.getLSB(this.versaoHW);
        dados[i++] = ByteUtil.getMSB(this.versaoSW);
        dados[i++] = ByteUtil.getLSB(this.versaoSW);
        byte flags = 0x00;
        if (!this.chavePresente)
            flags |= 0x01;
        if (this.modoCadastroAutomatico)
            flags |= 0x02;
        dados[i++] = flags;
        byte bEqtoNome[] = this.descricaoEqto.getBytes();
        System.arraycopy(bEqtoNome, 0, dados, i, bEqtoNome.length);
        i += bEqtoNome.length;
        // The zero terminator lets the parser find the end of the description.
        dados[i] = 0x00;
        return dados;
    }

    /**
     * The serial number and protocol version come from the base packet; the address and port come
     * from whoever sent the reply.
     */
    EquipamentoData criarEquipamento(InetAddress inetAddress, int porta) {
        return new EquipamentoData(this.getNumSerie(), this.modelo, this.versaoHW,
                this.versaoSW, this.chavePresente, this.modoCadastroAutomatico, this.versaoProt, this.descricaoEqto, inetAddress, porta);
    }
}
