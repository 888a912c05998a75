/*
 * Command-line entry point that turns 27 "KEY;value" arguments into a table and reads the
 * participant fields out of it by key name. It passes them all in one call to
 * metodoADMPARTICIPANTES.getADMPARTICIPANTES. ReadXML.getXMLOutput then narrows the returned XML
 * to the ADMPARTICIPANTESRESULT element under ADMPARTICIPANTESRESPONSE. Output is two lines, each
 * ending in "|": a status of "0" or "1", then either the SOAP faultstring or the result. The
 * static table must be filled by the parsing loop before any field is looked up.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoADMPARTICIPANTES;

public class funcaoADMPARTICIPANTES {

	/**
	 * Maps each argument key to its value. A key given twice keeps the later value, and a key
	 * never passed reads back as null.
	 */
	static Hashtable hashtable = new Hashtable();

	public static void main(String[] args) {
		
		int argumets = args.length;
		// Exactly 27 arguments are required. Any other count prints status 0 and a message, then
		// exits with code 0, so callers must read the printed status rather than the exit code.
		if (args.length!=27)	{
			System.out.println("0|");
			System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 27 argumentos funcaoADMPARTICIPANTES|");
			System.exit(0);
		}


		String[] variavel;

		for (int x = 0; x < args.length; x++) {
			variavel = SeparaArgumento.separar(args[x]);
			hashtable.put(variavel[1], variavel[0]);
		}

		/**
		 * Usuario logado
		 */
		String USERTOKEN = (String) hashtable.get("USERTOKEN");

		/**
		 * BAIRRO
		 */
		String BAIRRO = (String) hashtable.get("BAIRRO");

		/**
		 * CEP
		 */
		String CEP = (String) hashtable.get("CEP");

		/**
		 * CEP_CP
		 */
		String CEP_CP = (String) hashtable.get("CEP_CP");

		/**
		 * CNPJ
		 */
		String CNPJ = (String) hashtable.get("CNPJ");

		/**
		 * COD_MUN
		 */
		String COD_MUN = (String) hashtable.get("COD_MUN");

		/**
		 * COD_PAIS
		 */
		String COD_PAIS = (String) hashtable.get("COD_PAIS");

		/**
		 * COD_REL
		 */
		String COD_REL = (String) hashtable.get("COD_REL");

		/**
		 * COMPL
		 */
		String COMPL = (String) hashtable.get("COMPL");

		/**
		 * CP
		 */
		String CP = (String) hashtable.get("CP");

		/**
		 * CPF
		 */
		String CPF = (String) hashtable.get("CPF");

		/**
		 * DDD
		 */
		String DDD = (String) hashtable.get("DDD");

		/**
		 * DTFIM
		 */
		String DTFIM = (String) hashtable.get("DTFIM");

		/**
		 * DTINI
		 */
		String DTINI = (String) hashtable.get("DTINI");

		/**
		 * ENDERECO
		 */
		String ENDERECO = (String) hashtable.get("ENDERECO");

		/**
		 * FAX
		 */
		String FAX = (String) hashtable.get("FAX");

		/**
		 * FONE
		 */
		String FONE = (String) hashtable.get("FONE");

		/**
		 * ID_ENT
		 */
		String ID_ENT = (String) hashtable.get("ID_ENT");

		/**
		 * IE
		 */
		String IE = (String) hashtable.get("IE");

		/**
		 * IE_ST
		 */
		String IE_ST = (String) hashtable.get("IE_ST");

		/**
		 * IM
		 */
		String IM = (String) hashtable.get("IM");

		/**
		 * MUN
		 */
		String MUN = (String) hashtable.get("MUN");

		/**
		 * NIT
		 */
		String NIT = (String) hashtable.get("NIT");

		/**
		 * NOME
		 */
		String NOME = (String) hashtable.get("NOME");

		/**
		 * NUM
		 */
		String NUM = (String) hashtable.get("NUM");

		/**
		 * SUFRAMA
		 */
		String SUFRAMA = (String) hashtable.get("SUFRAMA");

		/**
		 * UF
		 */
		String UF = (String) hashtable.get("UF");

		ReadXML XmlReturn = new ReadXML();
		metodoADMPARTICIPANTES metd = new metodoADMPARTICIPANTES();
		// Keys absent from the arguments reach the service as null here, because this entry point
		// substitutes no blank default.
		String xmlRetornoCfgReady = metd.getADMPARTICIPANTES(USERTOKEN, BAIRRO, CEP, CEP_CP, CNPJ, COD_MUN, COD_PAIS,
		COD_REL, COMPL, CP, CPF, DDD, DTFIM, DTINI, ENDERECO, FAX, FONE, ID_ENT, IE, IE_ST, IM, MUN, NIT, NOME, NUM,
		SUFRAMA, UF);

		String retornaXmlRetornoCfgReady = XmlReturn.getXMLOutput(xmlRetornoCfgReady, "ADMPARTICIPANTESRESPONSE", "ADMPARTICIPANTESRESULT");

		// The fault test looks at the raw response, as the extracted result never holds the fault.
		// A "Fault" at index 0 does not count, because the test is > 0.
		if (xmlRetornoCfgReady.indexOf("Fault") > 0) {
			String retornaErro = XmlReturn.getXMLOutput(xmlRetornoCfgReady, "SOAP-ENV:Fault", "faultstring");
			System.out.println("0|");
			System.out.println(retornaErro + "|");
		} else {
			System.out.println("1|");
			System.out.println(retornaXmlRetornoCfgReady + "|");
		}
	}
}
