package torlelor.viawebmobile.service;

import torlelor.viawebmobile.debug.AppException;
import torlelor.viawebmobile.util.ByteUtil;
import torlelor.viawebmobile.viaweb.BaseCampoDados;

// Cabecalho com tamanho, cmd e id isep seguido do campo de dados
class InnloadHeader
{
	public BaseCampoDados campoDados;
	private int idIsep;

	InnloadHeader (int idIsep, BaseCampoDados campoDados)
	{
		this.idIsep = idIsep;
		this.campoDados = campoDados;
	}

	// Construtor a partir dos bytes serializados
	InnloadHeader(byte[] data) throws AppException
	{
		if (data.length<6)
			throw new AppException("Formato invalido");

		// Total length is read from bytes 0 and 1, in the same MSB-then-LSB order that toByteArray
		// writes.
		int tam = ByteUtil.getInt(data[0], data[1]);

		// Only a declared length beyond the buffer is rejected. Trailing bytes are accepted, and
		// the cmd bytes 2 and 3 are never read.
		if (tam>data.length)
			throw new AppException("Tamanho nao confere");

		this.idIsep = ByteUtil.getInt(data[4], data[5]);
		this.campoDados = BaseCampoDados.createFrom(data,6);
	}

	// Serializar os dados como byte[]
	byte[] toByteArray()
	{
		byte[] dadosBytes = this.campoDados.toByteArray();

		// For example, 10 data bytes give tam 16, written as 0x00, 0x10.
		int tam = 6 + dadosBytes.length; // 6 bytes de cabecalho: Tamanho(2), cmd(2), Isep(2)

		byte[] data = new byte[tam];

		data[0] = ByteUtil.getMSB(tam);
		data[1] = ByteUtil.getLSB(tam);

		// cmd=0
		data[2] = 0;
		data[3] = 0;

		// id isep
		data[4] = ByteUtil.getMSB(this.idIsep);
		data[5] = ByteUtil.getLSB(this.idIsep);

		// copiar dados
		System.arraycopy (dadosBytes, 0, data, 6, dadosBytes.length);

		return data;
	}
}
