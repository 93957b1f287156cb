package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS53;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS61;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.com.zenmeren.nfe.Torig;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts the ICMS records of version 4.00 of this text layout onto the last item of the invoice.
 * Index 0 of campos is always the record id, so every method starts reading at index 1.
 */
public class ConversorNDV4_00 extends AbstractConversorND {

	@Override
	protected void grupo3113(String[] campos) throws FalhaArquivoException {
		String estrutura = "3113;orig;CST;vICMSDeson?;motDesICMS?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			// Each record fills the most recently added item, so the item record must come first.
			// With no items, sizeDet - 1 is -1, the lookup throws, and it is rethrown with a
			// message naming the group. Only the log keeps the original exception.
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3113'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		// addNew attaches a new ICMS40 group to the item's ICMS, and the other groups in this
		// class do the same.
		ICMS40 icms40 = getICMS(det).addNewICMS40();
		int i = 1;
		icms40.setOrig(Torig.Enum.forString(campos[i++]));
		icms40.setCST(ICMS40.CST.Enum.forString(campos[i++]));
		// The three optional tail fields are read only when the line has more than the three
		// leading fields (id, orig, CST). A line like "3113;0;40" stops here.
		if (campos.length > 3) {
			// A blank field skips its setter, so the element is left out instead of being written
			// empty. i still advances so the later fields keep their positions.
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setVICMSDeson(campos[i]);
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setMotDesICMS(ICMS40.MotDesICMS.Enum.forString(campos[i]));
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setIndDeduzDeson(ICMS40.IndDeduzDeson.Enum.forString(campos[i]));
			}
		}
	}

	@Override
	protected void grupo3116(String[] campos) throws FalhaArquivoException {
		String estrutura = "3116;orig;CST;modBC?;pRedBC?;vBC?;pICMS?;vICMSOp?;pDif?;vICMSDif?;vICMS?;vBCFCP?;pFCP?;vFCP?;pFCPDif?;vFCPDif?;vFCPEfet?;cBenefRBC?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3116'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS51 icms51 = getICMS(det).addNewICMS51();
		// Here i starts at 0 and is pre-incremented, so the first read is also index 1. Mixing
		// this with the i = 1 / i++ style of other methods shifts every field by one.
		int i = 0;

		icms51.setOrig(Torig.Enum.forString(campos[++i]));
		icms51.setCST(ICMS51.CST.Enum.forString(campos[++i]));

		// Every optional field from here on is read without a length check. The position still
		// advances when the value is blank.
		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setModBC(ICMS51.ModBC.Enum.forString(campos[i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPRedBC(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVBC(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPICMS(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVICMSOp(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVICMSDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVICMS(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVBCFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPFCPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVFCPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVFCPEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setCBenefRBC(campos[i]);
	}

	@Override
	protected void grupo3118(String[] campos) throws FalhaArquivoException {
		String estrutura = "3118;orig;CST;qBCMono?;adRemICMS?;vICMSMonoOp?;pDif?;vICMSMonoDif?;vICMSMono?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3118'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS53 icms53 = getICMS(det).addNewICMS53();
		int i = 0;

		icms53.setOrig(Torig.Enum.forString(campos[++i]));
		icms53.setCST(ICMS53.CST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setQBCMono(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setAdRemICMS(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setVICMSMonoOp(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setVICMSMonoDif(campos[i]);

		// Only the last field is guarded by length, so a line may end right after vICMSMonoDif.
		// The fields before it are read without this guard.
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i]))
			icms53.setVICMSMono(campos[i]);
	}

	@Override
	protected void grupo3120(String[] campos) throws FalhaArquivoException {
		String estrutura = "3120;orig;CST;vBCSTRet?;pST?;vICMSSTRet?;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?;vICMSSubstituto?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3120'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS60 icms60 = getICMS(det).addNewICMS60();
		int i = 0;

		icms60.setOrig(Torig.Enum.forString(campos[++i]));
		icms60.setCST(ICMS60.CST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVBCSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVICMSSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVBCFCPSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPFCPSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVFCPSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPRedBCEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVBCEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPICMSEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVICMSEfet(campos[i]);

		// As in 3118, only the final field may be left off the end of the line.
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i]))
			icms60.setVICMSSubstituto(campos[i]);
	}

	@Override
	protected void grupo3121(String[] campos) throws FalhaArquivoException {
		// adRemICMSRet and vICMSMonoRet have no "?" and are set without a blank check. Only
		// qBCMonoRet is optional.
		String estrutura = "3121;orig;CST;adRemICMSRet;vICMSMonoRet;qBCMonoRet?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3121'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS61 icms61 = getICMS(det).addNewICMS61();
		int i = 1;

		icms61.setOrig(Torig.Enum.forString(campos[i++]));
		icms61.setCST(ICMS61.CST.Enum.forString(campos[i++]));
		icms61.setAdRemICMSRet(campos[i++]);
		icms61.setVICMSMonoRet(campos[i++]);
		// After the four fixed reads i is 5, so qBCMonoRet is read only when the line has at least
		// 6 fields.
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms61.setQBCMonoRet(campos[i]);
	}

	@Override
	protected void grupo3123(String[] campos) throws FalhaArquivoException {
		// In this layout modBC through vICMS and modBCST are mandatory and set directly. The FCP,
		// ST and relief fields around them are optional.
		String estrutura = "3123;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;vBCFCP?;pFCP?;vFCP?;modBCST;pMVAST?;pRedBCST?;vBCST?;pICMSST?;vICMSST?;vBCFCPST?;pFCPST?;vFCPST?;vICMSDeson?;motDesICMS?;vICMSSTDeson?;motDesICMSST?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3123'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS70 icms70 = getICMS(det).addNewICMS70();
		int i = 0;

		icms70.setOrig(Torig.Enum.forString(campos[++i]));
		icms70.setCST(ICMS70.CST.Enum.forString(campos[++i]));

		icms70.setModBC(ICMS70.ModBC.Enum.forString(campos[++i]));

		icms70.setPRedBC(campos[++i]);

		icms70.setVBC(campos[++i]);

		icms70.setPICMS(campos[++i]);

		icms70.setVICMS(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVBCFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVFCP(campos[i]);

		// modBCST sits between optional groups but is set without a blank check, so the positions
		// before it must still be present, even if empty.
		icms70.setModBCST(ICMS70.ModBCST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPMVAST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPRedBCST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVBCST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPICMSST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVICMSST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVBCFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVICMSDeson(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setMotDesICMS(ICMS70.MotDesICMS.Enum.forString(campos[i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVICMSSTDeson(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setMotDesICMSST(ICMS70.MotDesICMSST.Enum.forString(campos[i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setIndDeduzDeson(ICMS70.IndDeduzDeson.Enum.forString(campos[i]));
	}

	@Override
	protected void grupo3126(String[] campos) throws FalhaArquivoException {
		String estrutura = "3126;orig;CST;vICMSDeson?;motDesICMS?;vICMSSTDeson?;motDesICMSST?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3126'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS90 icms90 = getICMS(det).addNewICMS90();
		// The relief fields follow the same blank-skip rule as 3113. Here they are read whether or
		// not the line is long enough.
		int i = 1;

		icms90.setOrig(Torig.Enum.forString(campos[i++]));
		icms90.setCST(ICMS90.CST.Enum.forString(campos[i++]));

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setVICMSDeson(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setMotDesICMS(ICMS90.MotDesICMS.Enum.forString(campos[i]));
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setVICMSSTDeson(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setMotDesICMSST(ICMS90.MotDesICMSST.Enum.forString(campos[i]));
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setIndDeduzDeson(ICMS90.IndDeduzDeson.Enum.forString(campos[i]));
	}

	@Override
	protected void grupo3127(String[] campos) throws FalhaArquivoException {
		// modBC, vBC, pICMS and vICMS are set unconditionally. pRedBC and the FCP trio are
		// optional.
		String estrutura = "3127;modBC;vBC;pRedBC?;pICMS;vICMS;vBCFCP?;pFCP?;vFCP?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMS90 icms90 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			// 3127 has no orig/CST of its own. It adds fields to the ICMS90 group that 3126
			// created on the same item, so 3126 must come before it. A missing imposto or ICMS
			// group on the item surfaces here as a NullPointerException.
			icms90 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMS90();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3127'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
		}
		// the last item has an ICMS group, but not an ICMS90 one
		if (icms90 == null) {
			log.error("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
			throw new FalhaArquivoException("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
		}
		int i = 0;

		icms90.setModBC(ICMS90.ModBC.Enum.forString(campos[++i]));

		icms90.setVBC(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPRedBC(campos[i]);

		icms90.setPICMS(campos[++i]);

		icms90.setVICMS(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVBCFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVFCP(campos[i]);
	}

	@Override
	protected void grupo3128(String[] campos) throws FalhaArquivoException {
		// modBCST, vBCST, pICMSST and vICMSST are mandatory. pMVAST, pRedBCST and the FCP-ST trio
		// are skipped when blank.
		String estrutura = "3128;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMS90 icms90 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			// Same rule as 3127: the ICMS90 group from 3126 must already exist on the last item.
			// These fields are set on that group and no new one is added.
			icms90 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMS90();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3128'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
		}
		// the last item has an ICMS group, but not an ICMS90 one
		if (icms90 == null) {
			log.error("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
			throw new FalhaArquivoException("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
		}
		int i = 0;

		icms90.setModBCST(ICMS90.ModBCST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPMVAST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPRedBCST(campos[i]);

		icms90.setVBCST(campos[++i]);

		icms90.setPICMSST(campos[++i]);

		icms90.setVICMSST(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVBCFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVFCPST(campos[i]);
	}

}
