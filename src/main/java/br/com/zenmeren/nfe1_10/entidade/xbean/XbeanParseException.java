/*
 * Deprecated exception in this package that extends the shared XbeanParseException and passes each
 * constructor's arguments unchanged to the parent; EProcNFe_2_00 throws it when parsing fails.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

@Deprecated
public class XbeanParseException extends br.com.zenmeren.me.negocio.XbeanParseException {

	private static final long serialVersionUID = -3211226396427857966L;

    @Deprecated
    public XbeanParseException() {
        super();
    }

    @Deprecated
    public XbeanParseException(String message, Throwable cause) {
        super(message, cause);
    }

    @Deprecated
    public XbeanParseException(String message) {
        super(message);
    }

    @Deprecated
    public XbeanParseException(Throwable cause) {
        super(cause);
    }

}
