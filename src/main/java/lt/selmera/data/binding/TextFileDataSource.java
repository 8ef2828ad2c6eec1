package lt.selmera.data.binding;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.StackedDataModel;

/**
 * Data source which loads data from text file. 
 */
public class TextFileDataSource extends DataSource implements Filterable {

	private boolean firstRowAsLabels = true;
	private int startRecordIdx = 0;
	private Integer dataLimit;
	private File dataFile;
	private String dataFilePath;
	private URL dataFileURL;
	private String delimeters;
	private DateFormat dateFormatter;
	
	/**
	 * 
	 * @param dataFile File instance
	 * @param delimiters Column delimiters splitted by 'or' operator. E.g.<br/> "\t|  " splits by tab character or by two spaces.
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 */
	public TextFileDataSource(File dataFile, String delimiters) throws FileNotFoundException, MalformedURLException {
		this.dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
		this.setDelimeters(delimiters);
		setDataFile(dataFile);
	}
	
	/**
	 * 
	 * @param dataFilePath File path relative to working directory.
	 * @param delimiters Column delimiters splitted by 'or' operator. E.g.<br/> "\t|  " splits by tab character or by two spaces.
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 */
	public TextFileDataSource(String dataFilePath, String delimiters) throws FileNotFoundException, MalformedURLException {
		this.dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
		this.setDelimeters(delimiters);
		setDataFilePath(dataFilePath);
	}
	
	/**
	 * 
	 * @param url URL
	 * @param delimiters Column delimiters splitted by 'or' operator. E.g.<br/> "\t|  " splits by tab character or by two spaces.
	 */
	public TextFileDataSource(URL url, String delimiters) {
		this.dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
		this.setDelimeters(delimiters);
		setDataFileURL(url);
	}
	
	@Override
	public void updateDataModel(DataBinding dataBinding, DataModel model) {
		
		// retrieving mappings
		List<DataMap> mappings = dataBinding.getMappings();
		// retrieving source columns labels.
		List<String> sourceColumnLabels = null;
		
		// resolving model depending on model passed
		ChartDataModel model2 = null;
		
		if (model != null) {
			if (model instanceof ChartDataModel) {
				model2 = (ChartDataModel)model;
				model2.removeAll();
			} else if (model instanceof StackedDataModel) {
				DataModel m = ((StackedDataModel)model).getModel();
				// find ChartDataModel
				while (m != null) {
					if (m instanceof StackedDataModel) {
						StackedDataModel sdm = (StackedDataModel)m;
						m = sdm.getModel();
					} else {
						break;
					}
				}
				
				if (m != null && m instanceof ChartDataModel) {
					model2 = (ChartDataModel)m;
					model2.removeAll();
				}
			}
		}
		
		if (model2 == null) {
			return;
		}
		
		DataColumnType[] columns = generateColumnTypesFromMappings(mappings);
		
		// reading data from text file
		InputStreamReader isr;
		BufferedReader reader = null;
		
		try {
			isr = new InputStreamReader(dataFileURL.openStream());
			reader = new BufferedReader(isr);
			
			if (firstRowAsLabels) {
				sourceColumnLabels = new ArrayList<String>();
				
				String labelRow = reader.readLine();
				
				if (labelRow != null) {
					// splitting data labels row into array of labels
					String[] labels = labelRow.split(delimeters);
					sourceColumnLabels.addAll(Arrays.asList(labels));
				}
			}
			
			// read first row
			String line = reader.readLine();
			
			int rowIdx = 0;
			
			while (line != null) {
				// skipping rows before start record
				if (rowIdx < startRecordIdx) {
					line = reader.readLine();
					++rowIdx;
					continue;
				}
				
				// exceeds data rows limit, no need to read further
				if (dataLimit != null && rowIdx - startRecordIdx >= dataLimit) {
					break;
				}
				
				// preparing values arrays
				String[] values = line.split(delimeters);
				Object[] originalValues = new Object[mappings.size()];
				
				if (sourceColumnLabels != null) {
					for (int i = 0; i < mappings.size(); ++i) {
						DataMap map = mappings.get(i);
						ColumnType type = map.getDataType();
						
						int idx = sourceColumnLabels.indexOf(map.getSourceColumn());
						
						originalValues[i] = getResult(type, values, idx);
					}
				} else {
					for (int i = 0; i < mappings.size(); ++i) {
						ColumnType type = mappings.get(i).getDataType();
						originalValues[i] = getResult(type, values, i);
					}
				}
				
				model2.add(columns, originalValues);
				
				// read next row
				line = reader.readLine();
				
				// update next row index
				rowIdx++;
			}
			
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Object getResult(ColumnType type, String[] values, int idx) {
		if (type != null) {
			switch (type) {
			case BOOLEAN:
				return Boolean.valueOf(values[idx]);
			case DOUBLE:
				return new Double(values[idx]);
			case INTEGER:
				return new Integer(values[idx]);
			case STRING:
				return values[idx];
			case DATETIME:
				try {
					return this.dateFormatter.parse(values[idx]);
				} catch (ParseException e) {
					e.printStackTrace();
					return values[idx];
				}
			default:
				break;
			}
		}
		
		return values[idx];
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
		if (limit != null && limit < 0) {
			throw new IllegalArgumentException("Limit argument cannot be negative.");
		}
		
		this.dataLimit = limit;
	}

	@Override
	public void setStartRecord(int startRecord) {
		if (startRecord < 0) {
			throw new IllegalArgumentException("Start record argument value cannot be negative.");
		}
		
		this.startRecordIdx = startRecord;
	}

	/**
	 * Set property which defines if the first row in a text file is labels row.
	 * 
	 * @param firstRowAsLabels Value that will be assigned to the property.
	 */
	public void setFirstRowAsLabels(boolean firstRowAsLabels) {
		this.firstRowAsLabels = firstRowAsLabels;
	}

	/**
	 * Get first row as labels property value. True means that first row is 
	 * used in the source columns mapping. False means that first row is treated
	 * as data row and just like others is used in source columns mapping.
	 */
	public boolean isFirstRowAsLabels() {
		return firstRowAsLabels;
	}

	/**
	 * Retrieve data file.
	 */
	public File getDataFile() {
		return dataFile;
	}

	/**
	 * Set data file object. A text file which contains data.
	 * @param dataFile File object.
	 * @throws FileNotFoundException
	 * @throws MalformedURLException 
	 */
	public void setDataFile(File dataFile) throws FileNotFoundException, MalformedURLException {
		if (dataFile == null) {
			throw new IllegalArgumentException("Data file argument cannot be null.");
		}
		
		this.dataFile = dataFile;
		this.dataFilePath = dataFile.getPath();
		convertToURL();
	}

	public String getDataFilePath() {
		return dataFilePath;
	}

	/**
	 * Set data file path relative to working directory of the application.
	 * @param dataFilePath Data file path.
	 * @throws FileNotFoundException
	 * @throws MalformedURLException 
	 */
	public void setDataFilePath(String dataFilePath) throws FileNotFoundException, MalformedURLException {
		if (dataFilePath == null || dataFilePath.length() == 0) {
			throw new IllegalArgumentException("Data file path argument cannot be null or zero length..");
		}
		
		this.dataFilePath = dataFilePath;
		this.dataFile = new File(dataFilePath);
		convertToURL();
	}

	public String getDelimeters() {
		return delimeters;
	}

	public void setDelimeters(String delimeters) {
		if (delimeters == null || delimeters.length() == 0) {
			throw new IllegalArgumentException("Delimeters argument cannot be null or zero length.");
		}
		
		this.delimeters = delimeters;
	}

	public DateFormat getDateFormat() {
		return dateFormatter;
	}

	public void setDateFormat(DateFormat format) {
		this.dateFormatter = format;
	}
	
	private void convertToURL() throws FileNotFoundException, MalformedURLException {
		if (!dataFile.exists()) {
			throw new FileNotFoundException("File: " + dataFile.getPath() + " not found");
		}
		
		dataFileURL = dataFile.toURI().toURL();
	}

	public URL getDataFileURL() {
		return dataFileURL;
	}

	public void setDataFileURL(URL dataFileURL) {
		if (dataFileURL == null) {
			throw new IllegalArgumentException("Data file URL argument cannot be null.");
		}
		
		this.dataFileURL = dataFileURL;
		this.dataFile = null;
		this.dataFilePath = null;
	}

	@Override
	public String getFilterCondition() {
		return null;
	}

	@Override
	public void setFilterCondition(String filterCondition) {
		// ignored
	}

}
