/*
 * Sends USERTOKEN, ID_ENT and CHVNFE to metodoNFERETORNASEQEVENTO. On a SOAP fault it prints "0|"
 * with the fault string; otherwise it prints "1|" with the text read from
 * NFERETORNASEQEVENTORESULT inside NFERETORNASEQEVENTORESPONSE, each line ending in a pipe.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoNFERETORNASEQEVENTO;

public class funcaoNFERETORNASEQEVENTO {

	static Hashtable hashtable = new Hashtable();
	public static void main(String[] args) {

		int argumets = args.length;

		// At least three arguments are needed; extra ones are parsed too and simply land in the
		// hashtable.
		if (args.length < 3) {
			System.out.println("0" + "|");
			System.out
					.print("Numero incorreto de parametros ( " + argumets + " ) de 3 parametros funcaoNFERETORNASEQEVENTO" + "|");
			System.exit(0);
		}

		// USERTOKEN, ID_ENT, CHVNFE

		String variavel[];

		// Cada argumento vem no formato CHAVE;valor
		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}

		// Seta variável para caso venha null
		String USERTOKEN = (String) hashtable.get("USERTOKEN");
		if (USERTOKEN == null) {
			USERTOKEN = " ";
		}

		String ID_ENT = (String) hashtable.get("ID_ENT");
		if (ID_ENT == null) {
			ID_ENT = " ";
		}

		String CHVNFE = (String) hashtable.get("CHVNFE");
		if (CHVNFE == null) {
			CHVNFE = " ";
		}

		ReadXML leitor = new ReadXML();
		metodoNFERETORNASEQEVENTO metodo = new metodoNFERETORNASEQEVENTO();

		String xmlRetorno = metodo.getNFERETORNASEQEVENTO(USERTOKEN, ID_ENT, CHVNFE);

		// Only a match beyond position 0 counts, and any occurrence of "Fault" there takes this
		// branch.
		if (xmlRetorno.indexOf("Fault") > 0) {
			String retornaErro = leitor.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault",
					"faultstring");
			System.out.println("0" + "|");
			System.out.println(retornaErro + "|");
		} else {
			String txtRetorno = leitor.getXMLOutput(xmlRetorno, "NFERETORNASEQEVENTORESPONSE",
					"NFERETORNASEQEVENTORESULT");
			System.out.println("1" + "|");
			System.out.println(txtRetorno + "|");

		}
	}
}
