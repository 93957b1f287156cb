package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Token CSC do QR Code da NFC-e: UF, sequencial, codigo, data de cadastro e ambiente. Vale por um
 * ano a partir do cadastro. A forma serial (toString/parse) e "UF;seq;token;dd/MM/yyyy;ambiente".
 */
public class TokenModel implements Comparable<TokenModel>
{
	private static final String SEPARADOR = ";";

	private static final String FORMATO_DATA = "dd/MM/yyyy";

	private static final int VALIDADE_ANOS = 1;

	private UF uf;

	private int seq;

	private String token;

	private Date dataCadastro;

	private TIPO_AMBIENTE ambiente;

	public TokenModel(UF uf, int seq, String token, Date dataCadastro, TIPO_AMBIENTE ambiente)
	{
		atualiza(uf, seq, token, dataCadastro, ambiente);
	}

	public TokenModel atualiza(UF uf, int seq, String token, Date dataCadastro, TIPO_AMBIENTE ambiente)
	{
		this.uf = uf;
		this.seq = seq;
		this.token = token;
		// The Date is kept as given, and copia shares the same instance. Changing it afterwards
		// moves both getValidade and isVigente.
		this.dataCadastro = dataCadastro;
		this.ambiente = ambiente;
		return this;
	}

	public TokenModel copia()
	{
		return new TokenModel(uf, seq, token, dataCadastro, ambiente);
	}

	public Date getValidade()
	{
		// Validity is one calendar year in the default time zone, ending at the same time of day
		// as the registration.
		Calendar validade = Calendar.getInstance();
		validade.setTime(dataCadastro);
		validade.add(Calendar.YEAR, VALIDADE_ANOS);
		return validade.getTime();
	}

	/**
	 * Se o token e da UF e do ambiente dados e esta dentro da validade agora.
	 */
	public boolean isVigente(UF uf, TIPO_AMBIENTE ambiente)
	{
		Date agora = new Date();
		// The window includes the registration instant and excludes the expiry instant.
		return this.uf == uf && this.ambiente == ambiente && !agora.before(dataCadastro) && agora.before(getValidade());
	}

	/**
	 * Le tokens na forma serial; colchetes em volta da lista (forma de List.toString) sao ignorados.
	 */
	public static List<TokenModel> parse(List<String> itens) throws ParseException
	{
		List<TokenModel> tokens = new ArrayList<TokenModel>();
		for (String item : itens)
		{
			// Strips one "[" at the start and one "]" at the end, so items cut from a
			// List.toString output parse alike.
			String limpo = item.trim().replaceAll("^\\[|\\]$", "").trim();
			if (limpo.isEmpty())
			{
				continue;
			}
			// split drops trailing empty fields, so a line ending in ";" with no ambiente gives
			// four fields and is rejected. A token containing ";" is rejected too.
			String[] campos = limpo.split(SEPARADOR);
			if (campos.length != 5)
			{
				throw new ParseException("Token invalido: " + item, 0);
			}
			try
			{
				// SimpleDateFormat is lenient by default, so a day or month out of range rolls
				// over instead of failing.
				tokens.add(new TokenModel(UF.fromSigla(campos[0].trim()), Integer.parseInt(campos[1].trim()), campos[2].trim(),
						new SimpleDateFormat(FORMATO_DATA).parse(campos[3].trim()), TIPO_AMBIENTE.fromValue(campos[4].trim())));
			}
			catch (IllegalArgumentException e)
			{
				// A non-numeric sequencial throws NumberFormatException, a subclass of
				// IllegalArgumentException, and ends up here.
				throw new ParseException("Token invalido: " + item + " (" + e.getMessage() + ")", 0);
			}
		}
		return tokens;
	}

	/**
	 * Ordem: UF, ambiente, data de cadastro e sequencial.
	 */
	@Override
	public int compareTo(TokenModel outro)
	{
		int comparacao = uf.compareTo(outro.uf);
		if (comparacao == 0)
		{
			comparacao = ambiente.compareTo(outro.ambiente);
		}
		if (comparacao == 0)
		{
			comparacao = dataCadastro.compareTo(outro.dataCadastro);
		}
		return comparacao != 0 ? comparacao : Integer.compare(seq, outro.seq);
	}

	/**
	 * Iguais quando tem o mesmo sequencial, UF e ambiente.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TokenModel))
		{
			return false;
		}
		TokenModel outro = (TokenModel) obj;
		// Token and dataCadastro are ignored here, but dataCadastro takes part in compareTo. Two
		// tokens equal here can still compare as different.
		return seq == outro.seq && uf == outro.uf && ambiente == outro.ambiente;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(seq, uf, ambiente);
	}

	@Override
	public String toString()
	{
		return uf.getSigla() + SEPARADOR + seq + SEPARADOR + token + SEPARADOR + new SimpleDateFormat(FORMATO_DATA).format(dataCadastro)
				+ SEPARADOR + ambiente.getValue();
	}

	public UF getUf()
	{
		return uf;
	}

	public int getSeq()
	{
		return seq;
	}

	public String getToken()
	{
		return token;
	}

	public Date getDataCadastro()
	{
		return dataCadastro;
	}

	public TIPO_AMBIENTE getAmbiente()
	{
		return ambiente;
	}
}
