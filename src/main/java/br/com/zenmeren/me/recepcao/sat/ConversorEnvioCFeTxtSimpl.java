/*
 * Converts SAT fiscal coupons (CF-e) sent in the pipe-delimited simplified TXT layout. Recognition
 * and the default input pattern come from the shared ReconhecedorCFeTXTSimplificado. The issuer is
 * read from the IDE group of the text. For each CF-e layout version (0.06, 0.07, 0.08), a two-step
 * pre-converter chain is returned: TXT to Oobj NFC-e XML 4.00, then that XML to CF-e XML of the
 * same version. A single instance is built lazily and shared.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_06;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_07;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_08;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.ReconhecedorCFeTXTSimplificado;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import static br.com.zenmeren.me.recepcao.txtsimplificado.ConstantesPosicionaisTxtSimplificado.*;

/**
 * Conversor para cupom fiscal eletrônico no padrão SAT, usando o padrão de entrada TXT Simplificado SAT and Oobj
 *
 */
public class ConversorEnvioCFeTxtSimpl extends AbstractConversorEnvioCFe {

    /**
     * Set once by getInstance and reused by every later call.
     */
    private static ConversorEnvioCFeTxtSimpl instance = null;
    
    public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txtsimpl";

    protected ConversorEnvioCFeTxtSimpl(Element xconv) {
        super(xconv);
    }
    
    /**
     * Double-checked creation: only the first call's xconv builds the instance, and later calls
     * return it and ignore their own argument.
     */
    public static ConversorEnvioCFeTxtSimpl getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioCFeTxtSimpl.class) {
                if (instance == null) {
                    instance = new ConversorEnvioCFeTxtSimpl(xconv);
                }
            }
        }
        return instance;
    }

    /**
     * Delegates to the recognizer, so the default pattern and reconhece always agree.
     */
    public String getPadraoEntradaDefault() {
        return ReconhecedorCFeTXTSimplificado.getInstance().getPatternEntrada();
    }

    public boolean reconhece(EMensagemCrua msg) {
        return ReconhecedorCFeTXTSimplificado.getInstance().reconhece(msg);
    }

    /**
     * The delimiter is given as the escaped pattern \\| so the pipe is taken literally. Returns
     * the trimmed issuer CNPJ from the IDE group, or null when the group is absent or the field is
     * null or blank.
     */
    public String identificarOriginador(EMensagemCrua msg) {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
        LeitorTextoDelimitado.Grupo ide = leitor.getGrupo("IDE");
        if (ide != null && StringUtils.isNotBlank(ide.getCampo(GRUPO_IDE_CNPJ_EMITENTE))) {
            return ide.getCampo(GRUPO_IDE_CNPJ_EMITENTE).trim();
        }
        return null;
    }

    /**
     * Order matters: the first step yields Oobj NFC-e XML 4.00, which the second step turns into
     * CF-e 0.06 XML.
     */
    @Deprecated
    @Override
    public List<PreConversor> getPreConversoresV0_06() {
        ArrayList<PreConversor> preConversors = new ArrayList<>();
        preConversors.add(new PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00(false));
        preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_06());
        return preConversors;
    }
    
    /**
     * Same two-step chain, ending in CF-e 0.07 XML.
     */
    @Override
    public List<PreConversor> getPreConversoresV0_07() {
        ArrayList<PreConversor> preConversors = new ArrayList<>();
        preConversors.add(new PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00(false));
        preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_07());
        return preConversors;
    }

    /**
     * Same two-step chain, ending in CF-e 0.08 XML.
     */
    @Override
    public List<PreConversor> getPreConversoresV0_08() {
        ArrayList<PreConversor> preConversors = new ArrayList<>();
        preConversors.add(new PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00(false));
        preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_08());
        return preConversors;
    }
}
