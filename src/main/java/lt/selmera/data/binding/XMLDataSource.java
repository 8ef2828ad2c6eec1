package lt.selmera.data.binding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.StackedDataModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XMLDataSource is an XML file based data source for the data binding mechanism.
 */
public class XMLDataSource extends DataSource implements Filterable {
    /**
     * Number of leading record elements skipped before rows are added. A null dataLimit means no
     * limit on the rows that follow.
     */
    private int startRecordIdx = 0;
    private Integer dataLimit;
    // Local XML file open via File object
    private File xmlFile;
    // Local XML file open via URL
    private URL xmlFileURL;

    // XML DOM document object for the file used by this data source
    private Document dom;
    // Date/time formatter used for parsing date/time strings from the XML file
    private DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Construct new XMLDataSource for the XML file on local file system.
     * @param file
     *  Data XML file object (cannot be null).
     */
    public XMLDataSource(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File object argument cannot be null.");
        }
        this.xmlFile = file;
        // Parsing always reads through xmlFileURL, so every File-based entry point derives the URL
        // at once.
        convertToURL();
    }

    /**
     * Construct new XMLDataSource for the XML file on local file system.
     * @param path
     *  Path to the data XML file  (cannot be null or zero length).
     */
    public XMLDataSource(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("File path argument cannot be null or zero length.");
        }
        this.xmlFile = new File(path);
        convertToURL();
    }

    /**
     * Construct new XMLDataSource for the XML file using the local file URI argument.
     * @param uri
     *  URI pointing to target XML file (cannot be null).
     */
    public XMLDataSource(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("File URI object argument cannot be null.");
        }
        this.xmlFile = new File(uri);
        convertToURL();
    }

    /**
     * Construct new XMLDataSource for the XML file open by an URL object provided.
     * @param xmlFileURL
     *  URL for the XML file (cannot be null).
     * @throws IllegalArgumentException
     *  In case the specified URL is null.
     */
    public XMLDataSource(URL xmlFileURL) {
        // Going through the setter leaves xmlFile null, which marks this source as URL-based.
        setXmlFileURL(xmlFileURL);
    }

    /**
     * Clears the target model and then appends one row per element child of each element named by
     * the binding's table. Only a ChartDataModel is filled, either given directly or found
     * innermost in a chain of StackedDataModels. For any other model the file is not read.
     */
    @Override
    public void updateDataModel(DataBinding dataBinding, DataModel dataModel) {

        // Get table to read data from.
        String tableName = dataBinding.getTable();
        List<DataMap> mappings = dataBinding.getMappings();

        ChartDataModel model = null;
        // Find the chart data model, unwrapping stacked data models.
        if (dataModel != null) {
            if (dataModel instanceof ChartDataModel) {
                model = (ChartDataModel) dataModel;
                // The model is emptied before the file is opened, so a read that fails leaves it
                // empty or partly filled.
                model.removeAll();
            }
            else if (dataModel instanceof StackedDataModel) {
                DataModel refModel = ((StackedDataModel)dataModel).getModel();
                // Follows getModel() through any depth of nested stacked models down to the first
                // non-stacked one.
                while (refModel != null && refModel instanceof StackedDataModel) {
                    refModel = ((StackedDataModel)refModel).getModel();
                }

                if (refModel != null && refModel instanceof ChartDataModel) {
                    model = (ChartDataModel)refModel;
                    model.removeAll();
                }
            }
        }

        if (model == null) {
            // Currently can only update ChartDataModel types
            return;
        }

        // Column types are computed once per call and passed with every row, index-aligned with
        // the mappings.
        DataColumnType[] cls = generateColumnTypesFromMappings(mappings);

        try {
            int pos = 0;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs referenced by the data file.
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
                // The parser does not support these features.
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = xmlFileURL.openStream();
            try {
            dom = db.parse(is);
            // Matches elements at any depth in document order. The pos counter runs across all
            // matches, so start and limit apply to the combined record sequence, not per table.
            NodeList nl = dom.getElementsByTagName(tableName);
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Element el = (Element) nl.item(i);
                    NodeList dataEntries = el.getChildNodes();
                    for (int j = 0; j < dataEntries.getLength(); j++) {
                        Node dataEntry = dataEntries.item(j);
                        // Only element children count as records; whitespace text and comments
                        // between them are neither added nor counted.
                        if (dataEntry instanceof Element) {
                            // Check if the limit for records is set and if it has not
                            // been reached.
                            if (dataLimit != null && pos - startRecordIdx >= dataLimit) {
                                break;
                            }
                            pos++;
                            // Example: with startRecordIdx 2 and dataLimit 3, records 0 and 1 are
                            // skipped and 2, 3 and 4 are added. At pos 5, 5 - 2 >= 3 stops the
                            // loop.
                            if (pos - 1 < startRecordIdx) {
                                continue;
                            }
                            Element element = (Element)dataEntry;
                            // Values are placed in mapping order so each row lines up with the
                            // column types in cls.
                            Object[] row = new Object[mappings.size()];
                            for (int k = 0; k < mappings.size(); k++) {
                                DataMap mapping = mappings.get(k);
                                String column = mapping.getSourceColumn();
                                row[k] = getResult(element, column, mapping.getDataType());
                            }

                            model.add(cls, row);
                        }
                    }
                }
            }
            } finally {
                is.close();
            }

        } catch (ParserConfigurationException pce) {
            // Parse and I/O errors are only printed and the caller sees a normal return. A
            // NumberFormatException raised while converting a value is not caught here and reaches
            // the caller.
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * An attribute takes precedence over an element of the same name. Otherwise the first matching
     * descendant at any depth is used, and only the value of its first child node is read. If
     * neither exists the text is null: a string column yields null, BOOLEAN yields false, and
     * INTEGER throws NumberFormatException.
     */
    private Object getResult(Element element, String column, ColumnType dataType) {
        String textContent = null;
        Object value = null;
        if (element.hasAttribute(column)) {
            textContent = element.getAttribute(column);
            value = textContent;
        }
        else {
            NodeList nl = element.getElementsByTagName(column);
            if(nl != null && nl.getLength() > 0) {
                Element el = (Element) nl.item(0);
                textContent = el.getFirstChild() != null ? el.getFirstChild().getNodeValue() : null;
                value = textContent;
            }
        }

        if (dataType != null) {
            switch (dataType) {
                case BOOLEAN:
                    // Boolean.valueOf gives true only for "true" in any letter case; every other
                    // text gives false.
                    value = Boolean.valueOf(textContent);
                    break;
                case DOUBLE:
                    value = Double.valueOf(textContent);
                    break;
                case INTEGER:
                    value = Integer.valueOf(textContent);
                    break;
                case DATETIME:
                    try {
                        // With the default pattern the text must be day, month and four-digit year
                        // separated by hyphens. On a ParseException the raw string is kept as the
                        // value.
                        value = dateFormatter.parse(textContent);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        return value;
    }

    @Override
    public Integer getLimit() {
        return dataLimit;
    }

    @Override
    public int getStartRecord() {
        return startRecordIdx;
    }

    @Override
    public void setLimit(Integer limit) {
        // Zero is accepted and makes every update produce an empty model. Null removes the limit.
        if (limit != null && limit < 0) {
            throw new IllegalArgumentException("Limit argument cannot be negative.");
        }
        this.dataLimit = limit;
    }

    @Override
    public void setStartRecord(int startRecord) {
        // A start past the last record also yields an empty model rather than an error.
        if (startRecord < 0) {
            throw new IllegalArgumentException("Start record argument value cannot be negative.");
        }
        this.startRecordIdx = startRecord;
    }

    /**
     * Returns the local XML file used as the data source for this binding or null if the URL
     * was used for target file.
     * @return
     *  The local file or null.
     */
    public File getXmlFile() {
        return xmlFile;
    }

    /**
     * Sets the local XML file to be used as the data source for this binding instead of a web
     * based file. Must be non-null.
     * @param xmlFile
     *  The XML data file for this data source. Cannot be null.
     * @throws IllegalArgumentException
     *  If the file object provided is null.
     */
    public void setXmlFile(File xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("File object argument cannot be null.");
        }
        this.xmlFile = xmlFile;
        convertToURL();
    }

    /**
     * Gets the date and time formatter used to parse date and time values from the XML file to be read.
     * @return
     *  The date and time formatter currently used for this data source.
     */
    public DateFormat getDateFormat() {
        return dateFormatter;
    }

    /**
     * Sets the date and time formatter used to parse date and time values from the XML file to be read.
     * @param dateFormatter
     *  The date and time formatter to be used for this data source.
     */
    public void setDateFormat(DateFormat dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    /**
     * File.toURI makes the URL absolute, resolving a relative path against the working directory.
     * On MalformedURLException the previous URL value is kept.
     */
    private void convertToURL() {
        try {
            xmlFileURL = xmlFile.toURI().toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets URL of the XML file used by this data source or null if none was specified.
     * @return
     *  The XML file URL or null.
     */
    public URL getXmlFileURL() {
        return xmlFileURL;
    }

    /**
     * Sets URL for the XML file to be used by this data source. This URL can either be local file,
     * accessible or available via internet.
     * @param xmlFileURL
     *  The URL pointing to the file to be used as a source of data for this binding.
     *  Cannot be null.
     * @throws IllegalArgumentException
     *  In case the URL specified is null.
     */
    public void setXmlFileURL(URL xmlFileURL) {
        if (xmlFileURL == null) {
            throw new IllegalArgumentException("XML file URL argument cannot be null.");
        }
        // Clearing xmlFile keeps getXmlFile returning null exactly when the source was given as a
        // URL.
        this.xmlFileURL = xmlFileURL;
        this.xmlFile = null;
    }

    /**
     * Filter conditions are not supported: the getter always returns null and the setter ignores
     * its argument.
     */
    @Override
    public String getFilterCondition() {
        return null;
    }

    @Override
    public void setFilterCondition(String filterCondition) {

    }
}
