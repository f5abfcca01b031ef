package torlelor.viawebmobile;

//________________________________________________________________________________________________
/** Chaves fixas do app (iguais na nuvem e no painel); cada chamada devolve uma copia */
public class Constants
{
	/** AES-128 dos campos ...AES do JSON da nuvem (CommonCrypto, IV zerado) */
	private static final byte[] chaveJSON = {
		(byte) 0x3A, (byte) 0x91, (byte) 0x5C, (byte) 0x0E, (byte) 0x7D, (byte) 0xB2, (byte) 0x46, (byte) 0xE8,
		(byte) 0x13, (byte) 0xA7, (byte) 0x6F, (byte) 0xC4, (byte) 0x28, (byte) 0x9B, (byte) 0xD5, (byte) 0x71
	};

	/** IV dos pacotes UDP do Direct */
	private static final byte[] directCryptoIV = {
		(byte) 0xC6, (byte) 0x0B, (byte) 0x84, (byte) 0x5F, (byte) 0x21, (byte) 0xE9, (byte) 0x7A, (byte) 0x3D,
		(byte) 0x98, (byte) 0x14, (byte) 0xBE, (byte) 0x62, (byte) 0x07, (byte) 0xD3, (byte) 0x4C, (byte) 0xF0
	};

	/** AES-128 fixa dos pacotes de chave DDNS (tipos 5 e 6) */
	private static final byte[] directChaveFixa = {
		(byte) 0x5E, (byte) 0x27, (byte) 0xF1, (byte) 0x8A, (byte) 0x0C, (byte) 0x63, (byte) 0xB9, (byte) 0x44,
		(byte) 0xD0, (byte) 0x1F, (byte) 0x76, (byte) 0xAB, (byte) 0x35, (byte) 0xE2, (byte) 0x58, (byte) 0x9C
	};

	//________________________________________________________________________________________________
	public static byte[] getChaveJSON()
	{
		return chaveJSON.clone();
	}

	public static byte[] getDirectCryptoIV()
	{
		return directCryptoIV.clone();
	}

	public static byte[] getDirectChaveFixa()
	{
		return directChaveFixa.clone();
	}
}
