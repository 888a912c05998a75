/*
 * Queries a remote status service for a range of ids and turns its SOAP reply into pipe-delimited
 * lines on standard output. The reply is a series of <NFES6> blocks whose embedded documents
 * arrive HTML-escaped. Arguments are parsed into a shared key/value table, the reply is fetched
 * once, and main walks the blocks in order, consuming the reply string as it goes. For each block
 * it prints id, protocol, receipt-time, DPEC and access-key fields, and, given an output path
 * prefix, unescapes the embedded document and cancellation and writes them to files named after
 * the id. A reply containing a fault is reduced to its fault string.
 */
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import zenlafen.nfe.utils.SeparaArgumento;
import zenlafen.nfe.utils.ReadXML;
import zenlafen.nfe.utils.metodoRETORNANFESTATUS;

public class funcaoRETORNANFESTATUS {

    /**
     * Holds the parsed arguments keyed by the text before the semicolon; main fills it once and
     * reads it right after, so a repeated key keeps only its last value.
     */
    static Hashtable hashtable = new Hashtable();

    /**
     * Results go to standard output as fields ending in "|", one per line; stack traces from file
     * errors go to standard error.
     */
    public static void main(String[] args) {

        // These flags are set only from the first block and then apply to every later block,
        // choosing the version written into the rebuilt wrapper tags.
        boolean isVersao2 = false;
        boolean isVersao3 = false;
        
        int argumets = args.length;

        // Exactly six arguments are required even though every key below is optional; any other
        // count prints "0|" plus a message and ends the process with status 0.
        if (args.length != 6) {
            System.out.println("0|");
            System.out.print("Numero incorreto de parametros ( " + argumets + " ) de 6 parametros funcaoFLAGRETXMLAUTFX|");
            System.exit(0);
        }

        String variavel[];

        // Each argument is given as KEY;value
        for (int x = 0; x < args.length; x++) {
            variavel = SeparaArgumento.separar(args[x]);
            hashtable.put(variavel[1], variavel[0]);
        }

        // Missing keys default to a single space rather than null so they can be passed straight
        // to the service call.
        String USERTOKEN = (String) hashtable.get("USERTOKEN");
        if (USERTOKEN == null) {
            USERTOKEN = " ";
        }

        String ID_ENT = (String) hashtable.get("ID_ENT");
        if (ID_ENT == null) {
            ID_ENT = " ";
        }

        String IDINICIAL = (String) hashtable.get("IDINICIAL");
        if (IDINICIAL == null) {
            IDINICIAL = " ";
        }

        String IDFINAL = (String) hashtable.get("IDFINAL");
        if (IDFINAL == null) {
            IDFINAL = " ";
        }

        String FLAG = (String) hashtable.get("FLAG");
        if (FLAG == null) {
            FLAG = " ";
        }

        // XML is a path prefix for the output files, not XML content; it defaults to empty, and
        // file output below runs only when it is longer than one character.
        String XML = (String) hashtable.get("XML");
        if (XML == null) {
            XML = "";
        }
        // Double quotes in the prefix become backslashes before it is joined into file names.
        XML = XML.replace('\"', '\\');

        ReadXML XmlReturn = new ReadXML();
        metodoRETORNANFESTATUS metd = new metodoRETORNANFESTATUS();
        String newLine = System.getProperty("line.separator");
        // The whole reply is held as one string; every later step works on it with index searches
        // and regular expressions, not an XML parser.
        String xmlRetorno = metd.getRETORNANFESTATUS(USERTOKEN, ID_ENT, IDINICIAL, IDFINAL);
        String retornaErro;

        // A reply containing "Fault" after its first character takes the error branch; otherwise
        // it is read as a sequence of blocks.
        if (xmlRetorno.indexOf("Fault") <= 0) {

            int iniNfes = 0;
            int fimNfes = 0;
            int iniDpec = 0;
            int fimDpec = 0;
            int iniChave = 0;
            int fimChave = 0;

            String nfes = "";
            String dpec = "";
            String nfe = "";
            String id = "";
            String retorno = "";
            String retornocanc = "";
            String chaveNfe = "";

            nfe = nfe.replaceAll("\n", "");
            nfe = nfe.replaceAll("\r", "");
            nfe = nfe.replaceAll("\r\n", "");
            nfe = nfe.replaceAll("  ", "");
            nfe = nfe.replaceAll(" ", "");
            nfe = nfe.replaceAll("\"", "\'");

            iniNfes = xmlRetorno.indexOf("<NFES6>");
            // Adding 8, the length of "</NFES6>", makes the substring include the closing tag;
            // with no block nfes stays empty and the loop never runs.
            fimNfes = xmlRetorno.indexOf("</NFES6>") + 8;

            if (iniNfes != -1) {
                nfes = xmlRetorno.substring(iniNfes, fimNfes);
            }

            // The embedded document is escaped, so its version attribute appears with &quot;
            // entities.
            if (nfes.indexOf("versao=&quot;2.00&quot;") > 0) {
                isVersao2 = true;
            }

            if (nfes.indexOf("versao=&quot;3.10&quot;") > 0) {
                isVersao3 = true;
            }

            while (iniNfes != -1) {
                // The first <ID> of the block names the output files and stands in as the
                // access-key field when no key is present.
                id = nfes.substring(nfes.indexOf("<ID>") + 4, nfes.indexOf("</ID>")).trim();
                // retorno keeps the untouched block for file output, since nfes is rewritten into
                // the printed record below.
                retorno = nfes;

                // "&lt;chNFe&gt" is 12 characters, so adding 13 also skips the trailing ";". When
                // the tag is absent indexOf gives -1 and iniChave becomes 12, hence the "> 12"
                // test. Example: a tag at 40 gives a key starting at 53.
                iniChave = nfes.indexOf("&lt;chNFe&gt") + 13;
                fimChave = nfes.indexOf("&lt;/chNFe&gt");

                if (iniChave > 12) {
                    chaveNfe = nfes.substring(iniChave, fimChave) + "|" + newLine;
                } else {
                    chaveNfe = id + "|" + newLine;
                }

                iniDpec = nfes.indexOf("<DPEC>");

                // The DPEC field becomes the protocol plus formatted registration time, or "0|"
                // when the protocol is empty or no DPEC section exists.
                if (iniDpec != -1) {
                    //DHREGDPEC DHRECBTO PROTOCOLLO
                    int iniDthora = nfes.indexOf("&lt;DHREGDPEC&gt;");
                    int fimDthora = nfes.indexOf("&lt;/DHREGDPEC&gt;");
                    String dthora = "";
                    if (iniDthora != -1) {
                        // 17 is the length of "&lt;DHREGDPEC&gt;".
                        dthora = nfes.substring(iniDthora + 17, fimDthora);
                    }

                    // Replacing every "T" fits an ISO date-time to the input pattern;
                    // parse(String) reads from the start and ignores trailing text such as an
                    // offset, and on ParseException the unformatted text is kept.
                    dthora = dthora.replaceAll("T", " ");
                    SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    try {
                        dthora = outFmt.format(inFmt.parse(dthora));
                        dpec = nfes.replaceFirst("</PROTOCOLO>", " " + dthora + "</PROTOCOLO>");
                    } catch (ParseException e) {
                    }

                    fimDpec = nfes.indexOf("</DPEC>");
                    // dpec runs from the opening tag up to, not including, </DPEC>; the steps
                    // below reduce it to protocol text plus time.
                    dpec = nfes.substring(iniDpec, fimDpec);

                    dpec = dpec.replaceFirst("<PROTOCOLO></PROTOCOLO>", "0|" + newLine);
                    dpec = dpec.replaceFirst("</PROTOCOLO>", " " + dthora + "|" + newLine);
                    // Drops the embedded escaped XML and its protocol element, leaving only the
                    // protocol number and time.
                    dpec = dpec.replaceAll("<XML>.*?</XMLPROT>", "");
                    dpec = dpec.replaceAll("<DPEC><PROTOCOLO>", "");
                    dpec = dpec.replaceAll("\"", "\'");
                    dpec = dpec.replaceAll("<DPEC>.*?</DPEC>", "");
                    dpec = dpec.replaceAll("<DPEC>", "");
                } else {
                    dpec = "0|" + newLine;
                }

                // Flattening removes all line breaks and every space, and turns double quotes into
                // single ones, which is why the envelope literal and tag patterns below contain no
                // spaces.
                nfes = nfes.replaceAll("\n", "");
                nfes = nfes.replaceAll("\r", "");
                nfes = nfes.replaceAll("\r\n", "");
                nfes = nfes.replaceAll("  ", "");
                nfes = nfes.replaceAll(" ", "");
                nfes = nfes.replaceAll("\"", "\'");
                // The DPEC section is already captured in dpec and is removed so its protocol is
                // not handled as the document's.
                nfes = nfes.replaceAll("<DPEC>.*?</DPEC>", "");

                // The literal is the SOAP envelope prefix as it looks after the flattening above;
                // any change to the space or quote handling would stop it matching and leave the
                // envelope in the output.
                nfes = nfes.replace("<?xmlversion=\'1.0\'encoding=\'utf-8\'?><soap:Envelopexmlns:xsi=\'http://www.w3.org/2001/XMLSchema-instance\'xmlns:xsd=\'http://www.w3.org/2001/XMLSchema\'xmlns:soap=\'http://schemas.xmlsoap.org/soap/envelope/\'><soap:Body><RETORNAFAIXARESPONSExmlns=\'http://webservices.totvs.com.br/nfsebra.apw\'><RETORNAFAIXARESULT>", "");

                // The id becomes the first output field.
                nfes = nfes.replace("</ID>", "|" + newLine);

                // A non-empty document protocol gets its receipt time appended.
                if (nfes.indexOf("<NFE><PROTOCOLO></PROTOCOLO>") < 0) {
                    //ID Cod.Retorno Motivo dhRecbto Protocolo
                    int iniDthora = xmlRetorno.indexOf("&lt;dhRecbto&gt;");
                    // Searched in the unconsumed remainder of the reply, which starts at the
                    // current block; the lowercase tag is tried first, then the uppercase one,
                    // both 16 characters with their entities.
                    int fimDthora = xmlRetorno.indexOf("&lt;/dhRecbto&gt;");
                    String dthora = "";
                    if (iniDthora != -1) {
                        dthora = xmlRetorno.substring(iniDthora + 16, fimDthora);
                    } else {
                        iniDthora = xmlRetorno.indexOf("&lt;DHRECBTO&gt;");
                        fimDthora = xmlRetorno.indexOf("&lt;/DHRECBTO&gt;");
                        if (iniDthora != -1) {
                            dthora = xmlRetorno.substring(iniDthora + 16, fimDthora);
                        }
                    }

                    dthora = dthora.replaceAll("T", " ");
                    SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    try {
                        dthora = outFmt.format(inFmt.parse(dthora));
                    } catch (ParseException e) {
                    }
                    // Only the first protocol, the document's own, receives this time; a
                    // cancellation protocol is left for the branch below.
                    nfes = nfes.replaceFirst("</PROTOCOLO>", " " + dthora + "|" + newLine);
                } else {
                    // replace affects every empty protocol in the block, each becoming a "0|"
                    // field.
                    nfes = nfes.replace("<PROTOCOLO></PROTOCOLO>", "0|" + newLine);
                }

                //NFE Cancelada
                if (nfes.indexOf("<NFECANCELADA><PROTOCOLO>") < 0) {

                    // Turning the tags into "<XMLPROT" and "XMLPROT>" lets the lazy pattern span
                    // one whole protocol element, content included, replacing each with a "0|"
                    // field.
                    nfes = nfes.replaceAll("<XMLPROT>", "<XMLPROT");
                    nfes = nfes.replaceAll("</XMLPROT>", "XMLPROT>");
                    nfes = nfes.replaceAll("<XMLPROT.*?XMLPROT>", "0|" + newLine);
                } else {

                    // lastIndexOf picks the last receipt time in the block, the one in the
                    // cancellation protocol after the document.
                    int iniDthora = nfes.lastIndexOf("&lt;dhRecbto&gt;");
                    int fimDthora = nfes.lastIndexOf("&lt;/dhRecbto&gt;");
                    String dthora = "";
                    if (iniDthora != -1) {
                        dthora = nfes.substring(iniDthora + 16, fimDthora);
                    }

                    dthora = dthora.replaceAll("T", " ");
                    SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat outFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    try {
                        dthora = outFmt.format(inFmt.parse(dthora));
                    } catch (ParseException e) {
                    }

                    // If the formatted time already appears in the record, it equals the
                    // document's own time, so the last uppercase DHRECBTO is used instead. When no
                    // lowercase tag exists dthora is empty and indexOf("") is 0, so this fallback
                    // runs too.
                    if (nfes.indexOf(dthora) != -1) {
                        iniDthora = nfes.lastIndexOf("&lt;DHRECBTO&gt;");
                        fimDthora = nfes.lastIndexOf("&lt;/DHRECBTO&gt;");
                        dthora = "";
                        if (iniDthora != -1) {
                            dthora = nfes.substring(iniDthora + 16, fimDthora);
                        }

                        dthora = dthora.replaceAll("T", " ");

                        try {
                            dthora = outFmt.format(inFmt.parse(dthora));
                        } catch (ParseException e) {
                        }
                    }

                    nfes = nfes.replace("<PROTOCOLO></PROTOCOLO>", "0|" + newLine);
                    // With the document protocol handled above, the next remaining </PROTOCOLO> is
                    // the cancellation's.
                    nfes = nfes.replace("</PROTOCOLO>", " " + dthora + "|" + newLine);
                }

                // Any other protocol closing becomes a plain field end.
                nfes = nfes.replace("</PROTOCOLO>", "|" + newLine);
                // Leaving "<XML" and "XMLPROT>" without their own brackets makes the lazy "<.*?>"
                // below match from each opening to the next literal ">", which in escaped content
                // is the closing marker, so embedded documents vanish with the tags and only field
                // text remains.
                nfes = nfes.replace("<XML>", "<XML");
                nfes = nfes.replace("</XML>", "XML>");
                nfes = nfes.replaceAll("<XMLPROT>", "<XMLPROT");
                nfes = nfes.replaceAll("</XMLPROT>", "XMLPROT>");
                nfes = nfes.replaceAll("<.*?>", "");
                nfes = nfes.replaceAll("\n\n", "");

                /////////////////////////////////////////////// INICIO XML
                int iniXml = 0;
                int fimXml = 0;

                int flagXml = 0;
                int flagSignature = 0;

                iniXml = retorno.indexOf("<NFECANCELADA>");
                // 15 is the length of "</NFECANCELADA>", so the cancellation section is kept
                // whole.
                fimXml = retorno.indexOf("</NFECANCELADA>") + 15;

                retornocanc = "";
                if (iniXml != -1) {
                    retornocanc = retorno.substring(iniXml, fimXml);
                }

                iniXml = retorno.indexOf("<NFE>");
                // Adding 6 for "</NFE>" narrows retorno to the document section.
                fimXml = retorno.indexOf("</NFE>") + 6;

                if (iniXml != -1) {
                    retorno = retorno.substring(iniXml, fimXml);
                }

                // One record per block: id, protocol fields, cancellation field, DPEC field and
                // access key, each ended by "|" and a line break.
                System.out.print(nfes + dpec + chaveNfe);

                // flagXml < 0 means a non-empty protocol element; flagSignature > 0 means the
                // escaped document carries a signature. Both are read before the unescaping below
                // changes the text.
                flagXml = retorno.indexOf("<XMLPROT></XMLPROT>");
                flagSignature = retorno.indexOf("&lt;SignatureValue&gt;");

                // Removes the leading wrapper from its first tag through the first <XML>, so the
                // text starts at the document root; joining </XML><XMLPROT> then puts the protocol
                // right after the document.
                retorno = retorno.replaceAll("<.*?.<XML>", "");
                retorno = retorno.replaceAll("</XML><XMLPROT>", "");

                retorno = retorno.replaceAll("</NFECANCELADA>", "");
                retorno = retorno.replaceAll("<DPEC>.*?</DPEC>", "");

                retorno = retorno.replaceAll("</NFES6>", "");
                retorno = retorno.replaceAll("</NFES>", "");
                retorno = retorno.replaceAll("</XMLPROT>", "");
                retorno = retorno.replaceAll("</NFE>", "");

                // Unescaping &lt;, &quot; and &gt; yields real XML; &amp; is not touched, so
                // entities inside values stay escaped.
                retorno = retorno.replaceAll("&lt;", "<");
                retorno = retorno.replaceAll("&quot;", "\"");
                retorno = retorno.replaceAll("&gt;", ">");

                String tagReplace = "";
                String linhaReplace = "";
                
                // When cUF follows xMotivo and cStat follows verAplic, the cUF element is dropped,
                // and the text from </verAplic> through </cStat> plus the first xMotivo element
                // are cut out and reinserted after every </digVal>.
                if(retorno.indexOf("</xMotivo><cUF>") != -1 && retorno.indexOf("</verAplic><cStat>") != -1){
                    linhaReplace = retorno.substring(retorno.indexOf("</xMotivo><cUF>"), retorno.indexOf("</cUF>", retorno.indexOf("</xMotivo><cUF>")) + 6);
                    retorno = retorno.replace(linhaReplace, "</xMotivo>");
                    linhaReplace = retorno.substring(retorno.indexOf("</verAplic><cStat>"), retorno.indexOf("</cStat>", retorno.indexOf("</verAplic><cStat>")) + 8);
                    retorno = retorno.replace(linhaReplace, "");
                    tagReplace = "</digVal>" + linhaReplace;
                    linhaReplace = retorno.substring(retorno.indexOf("<xMotivo>"), retorno.indexOf("</xMotivo>") + 10);
                    retorno = retorno.replace(linhaReplace, "");
                    tagReplace += linhaReplace;
                    retorno = retorno.replace("</digVal>", tagReplace);
                }
                
                if (retorno.indexOf("<protNFe") != -1) {
                    // Everything from "<protNFe" up to "<infProt" becomes an opening tag with the
                    // fixed namespace and detected version; with neither flag set the original
                    // stays.
                    linhaReplace = retorno.substring(retorno.indexOf("<protNFe"), retorno.indexOf("<infProt"));
                    if(isVersao2){
                        retorno = retorno.replace(linhaReplace, "<protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">");
                    }else if(isVersao3){
                        retorno = retorno.replace(linhaReplace, "<protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\">");
                    }
                    // digVal is overwritten with the signature's DigestValue; 13 and 9 are the
                    // lengths of "<DigestValue>" and "</digVal>".
                    if (retorno.indexOf("<DigestValue>") != -1) {
                        linhaReplace = retorno.substring(retorno.indexOf("<digVal>"), retorno.indexOf("</digVal>") + 9);
                        tagReplace = retorno.substring(retorno.indexOf("<DigestValue>") + 13, retorno.indexOf("</DigestValue>"));
                        tagReplace = "<digVal>" + tagReplace + "</digVal>";
                        retorno = retorno.replace(linhaReplace, tagReplace);
                    }
                }

                if (retorno.indexOf("versao=\"1.07\">") != -1) {
                    retorno = retorno.replace("versao=\"1.07\"", "versao=\"1.10\"");
                }
                // Collapses one level of doubled escaping, since &amp; is never unescaped above.
                if (retorno.indexOf("&amp;amp;") != -1) {
                    retorno = retorno.replace("&amp;amp;", "&amp;");
                }

                // With a protocol and a signature the document is wrapped in a proc root: cteProc
                // when it contains infCte (2.00, else 1.04), nfeProc for infNFe with the detected
                // version, or left bare if no version flag is set.
                if (XML.length() > 1 && flagXml < 0 && flagSignature > 0) {
                    if (retorno.indexOf("<infCte") != -1) {
                        if (isVersao2) {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<cteProc versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" + retorno + "</cteProc>");       
                        } else {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<cteProc versao=\"1.04\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" + retorno + "</cteProc>");
                        }
                    } else if (retorno.indexOf("<infNFe") != -1) {
                        if (isVersao2) {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">" + retorno + "</nfeProc>");       
                        } else if (isVersao3) {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\">" + retorno + "</nfeProc>");
                        }
                    }
                    try {
                        // An existing file is deleted first, so the append-mode writer effectively
                        // replaces it; I/O errors are printed and the loop goes on to the next
                        // block.
                        File arq = new File(XML + id + "-nfe_vis.xml");
                        if (arq.exists()) {
                            arq.delete();
                        }
                        FileWriter x = new FileWriter(arq, StandardCharsets.UTF_8, true);
                        x.write(retorno + "\n");
                        x.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (XML.length() > 1) {
                    if (retorno.indexOf("<infCte") != -1) {
                        if (isVersao2) { 
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<cteProc versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" + retorno + "</cteProc>");       
                        } else {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<cteProc versao=\"1.04\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" + retorno + "</cteProc>");   
                        }
                    } else {
                        if (isVersao2) {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">" + retorno + "</nfeProc>");
                        } else if (isVersao3) {
                            retorno = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\">" + retorno + "</nfeProc>");
                        }
                    }
                    try {
                        File arq = new File(XML + id + "-retorno.txt");
                        if (arq.exists()) {
                            arq.delete();
                        }
                        FileWriter x = new FileWriter(arq, StandardCharsets.UTF_8, true);
                        x.write(retorno + "\n");
                        x.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                /////////////////////////////////////////////// FIM DO XML

                //CANCELAMENTOS
                //PROTOCOLO DE CANCELAMENTO
                iniXml = 0;
                fimXml = 0;

                flagXml = 0;
                flagSignature = 0;

                // Unlike the document check, this looks for an unescaped "SignatureValue"; the
                // cleanup that follows matches the document's.
                flagXml = retornocanc.indexOf("<XMLPROT></XMLPROT>");
                flagSignature = retornocanc.indexOf("SignatureValue");

                retornocanc = retornocanc.replaceAll("<.*?.<XML>", "");
                retornocanc = retornocanc.replaceAll("</XML><XMLPROT>", "");
                retornocanc = retornocanc.replaceAll("</NFECANCELADA>", "");
                retornocanc = retornocanc.replaceAll("<DPEC>.*?</DPEC>", "");

                retornocanc = retornocanc.replaceAll("</NFES6>", "");
                retornocanc = retornocanc.replaceAll("</NFES>", "");
                retornocanc = retornocanc.replaceAll("</XMLPROT>", "");
                retornocanc = retornocanc.replaceAll("</NFE>", "");

                retornocanc = retornocanc.replaceAll("&lt;", "<");
                retornocanc = retornocanc.replaceAll("&quot;", "\"");
                retornocanc = retornocanc.replaceAll("&gt;", ">");
                // As for the document, one level of doubled escaping is collapsed.
                if (retornocanc.indexOf("&amp;amp;") != -1) {
                    retornocanc = retornocanc.replace("&amp;amp;", "&amp;");
                }

                // Cancellation output is written only when a path prefix, a protocol and a
                // signature are all present; there is no fallback file.
                if (XML.length() > 1 && flagXml < 0 && flagSignature > 0) {

                    // CT-e texts get procInutCTe or procCancCTe roots for 2.00 with protCTe tags
                    // removed, else a cteProc 1.04 root; NF-e texts become procCancNFe when
                    // cancNFe is present and ProcInutNFe otherwise.
                    if (retornocanc.indexOf("<cancCTe") != -1
                            || retornocanc.indexOf("<inutCTe") != -1) {
                        if (isVersao2) {
                            if (retornocanc.indexOf("<inutCTe") != -1) {
                                retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<procInutCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"2.00\">" + retornocanc + "</procInutCTe>");
                            } else {
                                retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<procCancCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"2.00\">" + retornocanc + "</procCancCTe>");
                            }
                            retornocanc = retornocanc.replace("<protCTe>", "");
                            retornocanc = retornocanc.replace("</protCTe>", "");
                        } else {
                            retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<cteProc versao=\"1.04\" xmlns=\"http://www.portalfiscal.inf.br/cte\">" + retornocanc + "</cteProc>");
                        }
                    } else {
                        if (isVersao2) {
                            if (retornocanc.indexOf("<cancNFe") != -1) {
                                retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<procCancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">" + retornocanc + "</procCancNFe>");
                            } else {
                                retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ProcInutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\">" + retornocanc + "</ProcInutNFe>");
                            }
                        } else if (isVersao3) {
                            if (retornocanc.indexOf("<cancNFe") != -1) {
                                retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<procCancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\">" + retornocanc + "</procCancNFe>");
                            } else {
                                retornocanc = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<ProcInutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\">" + retornocanc + "</ProcInutNFe>");
                            }
                        }
                    }

                    try {
                        // Same delete-then-write pattern as the document file, under the
                        // "-nfe_vis_canc.xml" suffix.
                        File arq = new File(XML + id + "-nfe_vis_canc.xml");

                        if (arq.exists()) {
                            arq.delete();
                        }

                        FileWriter x = new FileWriter(arq, StandardCharsets.UTF_8, true);
                        x.write(retornocanc + "\n");
                        x.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Move on to the next <NFES6> block
                xmlRetorno = xmlRetorno.substring(fimNfes, xmlRetorno.length());

                // The substring above drops everything through the end of the current block, so
                // this search finds the following one; fimNfes is always an index into this same
                // string.
                iniNfes = xmlRetorno.indexOf("<NFES6>");
                fimNfes = xmlRetorno.indexOf("</NFES6>") + 8;

                // When no block remains iniNfes is -1 and the loop ends.
                if (iniNfes != -1) {
                    nfes = xmlRetorno.substring(iniNfes, fimNfes);
                }
            }
        } else {
            // ReadXML gets the reply plus the fault element and field names; whatever it returns
            // is printed as one field.
            retornaErro = XmlReturn.getXMLOutput(xmlRetorno, "SOAP-ENV:Fault", "faultstring");
            System.out.println(retornaErro + "|");
        }
    }
}
