/*
 * Sends ten KEY;VALUE arguments to metodoMONITORX and prints each MONITORNFSE record of the reply
 * as flat "TAG: value|" lines. Records are handled one at a time. The last ERRO element is rebuilt
 * into a CODIGO and MENSAGEM pair and spliced over the record's first ERRO element. The remaining
 * markup is then turned into text by a chain of replacements. A Fault reply prints 0| and the
 * fault text instead.
 */
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoMONITORX;

public class funcaoMONITORX {
    static Hashtable hashtable = new Hashtable();
        
    public static void main(String args[]){
                
        int argumets=args.length;
        
        // Exactly ten arguments are required. Any other count prints 0| and the message, then
        // exits with status 0.
        if (args.length!=10) {
            System.out.println("0|");
            System.out.print("Numero incorreto de parametros ( "+argumets+" ) de 10 parametros funcaoMONITORX|");
            System.exit(0);
        }//IF
        
        // For "TEMPO;30" the text before the first ';' is the key and all after it the value, so TEMPO
        // maps to 30.
        String[] variavel;
        
        for (int x=0; x<args.length;x++) {
            variavel = SeparaArgumento.separar(args[x]);
            hashtable.put(variavel[1],variavel[0]);
        }//FOR
        
        String USERTOKEN = (String)hashtable.get("USERTOKEN");
        if (USERTOKEN == null) {USERTOKEN = " ";}
        
        String ID_ENT = (String)hashtable.get("ID_ENT");
        if (ID_ENT == null) {ID_ENT = " ";} 
       
        String IDINICIAL = (String)hashtable.get("IDINICIAL");
        if (IDINICIAL == null) {IDINICIAL = " ";}
        
        String IDFINAL = (String)hashtable.get("IDFINAL");
        if (IDFINAL == null) {IDFINAL = " ";}
        
        String TIPOMONITOR = (String)hashtable.get("TIPOMONITOR");
        if (TIPOMONITOR == null) {TIPOMONITOR = " ";}        
        
        String DATADE = (String)hashtable.get("DATADE");
        if (DATADE == null) {DATADE = " ";}
        
        String DATAATE = (String)hashtable.get("DATAATE");
        if (DATAATE == null) {DATAATE = " ";}
        
        String HORADE = (String)hashtable.get("HORADE");
        if (HORADE == null) {HORADE = " ";}        
        
        String HORAATE = (String)hashtable.get("HORAATE");
        if (HORAATE == null) {HORAATE = " ";}        
        
        String TEMPO = (String)hashtable.get("TEMPO");
        if (TEMPO == null) {TEMPO = " ";}        
        
        ReadXML XmlReturn = new ReadXML(); 
        metodoMONITORX metd = new metodoMONITORX();
        // TIPOMONITOR is passed ahead of the ID range, not in the order the values are read above.
        String xmlRetorno = metd.getMONITORX(USERTOKEN, ID_ENT, TIPOMONITOR,  IDINICIAL,  IDFINAL,  DATADE,  DATAATE, HORADE, HORAATE, TEMPO);
        String newLine = System.getProperty("line.separator");
        
        if(xmlRetorno.indexOf("Fault") <= 0){
            
            int iniLote = 0;
            int fimLote = 0;
            int iniMonitor = 0;
            int fimMonitor = 0;
            String ultimoLote = "";
            String monitor = "";
            String codigo = "";
            String retorno = xmlRetorno;
            // Pipes are removed from the whole reply up front because '|' ends every output field.
            retorno = retorno.replace("|","");
                
            iniMonitor = retorno.indexOf("<MONITORNFSE>");
            // 14 is the length of </MONITORNFSE>, so the block includes its closing tag.
            fimMonitor = retorno.indexOf("</MONITORNFSE>") + 14;
                
                if (iniMonitor != -1)         {monitor = retorno.substring(iniMonitor, fimMonitor);               }
                               
                while(iniMonitor!=-1){ 
                        ultimoLote = "";
                                                
                        // Positions of the last ERRO element. They are used to cut it out, and
                        // iniLote also decides later whether the first ERRO element is replaced.
                        iniLote = monitor.lastIndexOf("<ERRO>");
                        fimLote = monitor.lastIndexOf("</ERRO>");                        
                        if(iniLote != -1 && monitor.indexOf("<ERRO></ERRO>") == -1){
                            
                            ultimoLote = monitor.substring(iniLote,fimLote);
                            ultimoLote = ultimoLote.replace("</ERROSLOTE></ERRO>","");
                            ultimoLote = ultimoLote.replace("<ERROSLOTE>","");
                            ultimoLote = ultimoLote.replace("</ERROSLOTE>","");
                            ultimoLote = ultimoLote.replaceAll("<ERROSLOTE>","");
                            
                                int iniCodigo = ultimoLote.indexOf("<CODIGO>");
                                int fimCodigo = ultimoLote.indexOf("</CODIGO>");
                             	
                            	// Example: <ERRO><CODIGO>E1</CODIGO><MENSAGEM>Falha</MENSAGEM>
                            	// becomes <CODIGO>E1</CODIGO><MENSAGEM>E1 - Falha </MENSAGEM>. The
                            	// leading <ERRO> keeps CODIGO past position 0.
                            	if(iniCodigo > 0){
                                    	codigo = ultimoLote.substring(iniCodigo,fimCodigo)+"</CODIGO>";
                                    	ultimoLote = ultimoLote.replace("<CODIGO>","");
                                    	ultimoLote = ultimoLote.replace("</CODIGO><MENSAGEM>"," - ");
                                    	ultimoLote = ultimoLote.replace("</MENSAGEM>"," ");
                                        ultimoLote = ultimoLote.replace("<ERRO>","<MENSAGEM>");
					ultimoLote = codigo + ultimoLote + "</MENSAGEM>";
				}//IF
                            }//IF
                        
                        monitor = monitor.replaceAll("\"","'");     
                        monitor = monitor.replaceAll(">. * .<","><");
                        // The record's closing tag becomes the NFE| marker before the generic
                        // closing-tag rewrite, so it survives as text.
                        monitor = monitor.replace("</MONITORNFSE>","NFE"+"|"+newLine);
                        int iniErro = monitor.indexOf("<ERRO>");
                        int fimErro = monitor.indexOf("</ERRO>");
                        if(iniLote != -1){
                            // 7 is the length of </ERRO>, so the whole first ERRO element, tags
                            // included, is swapped for the rebuilt text.
                            monitor = monitor.replace(monitor.substring(iniErro,fimErro+7),ultimoLote);
                        }else{
                            monitor = monitor.replaceAll("\n\r","");
                        }//IF
                        
                        monitor = monitor.replaceAll("\n","");
                        monitor = monitor.replaceAll("<MONITORNFSE>","");
                        // Order matters: each closing tag gets a '|' before it, then becomes a
                        // line break, then '<' and '>' are rewritten, so <ID>123</ID> ends as "ID:
                        // 123|".
                        monitor = monitor.replace("</","|</");
                        monitor = monitor.replaceAll("</.*?>",newLine);
                        monitor = monitor.replaceAll("<","");
                        monitor = monitor.replaceAll(">",": ");
                        System.out.print(monitor);

                        // Drops the processed block so the next search finds the following record.
                        // The loop ends when none is left.
                        retorno = retorno.substring(fimMonitor, retorno.length());
                        
                        iniMonitor = retorno.indexOf("<MONITORNFSE>");
                        fimMonitor = retorno.indexOf("</MONITORNFSE>") + 14;
                        
                        if (iniMonitor != -1)  {monitor = retorno.substring(iniMonitor, fimMonitor);}                
                        
                }//While MONITOR           
                        
        }//IF=0 METODO
        else{
            String retornaErro = XmlReturn.getXMLOutput (xmlRetorno, "SOAP-ENV:Fault", "faultstring");            
            // Successful records print with no status line, but a fault is announced with 0|
            // before its text.
            System.out.println("0|");
            System.out.println(retornaErro+"|");
        }       
    }
}
