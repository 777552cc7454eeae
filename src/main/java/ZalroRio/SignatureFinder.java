package ZalroRio;

/**
 * A SAX/Filter component that finds all XML Signature elements 
 */
class SignatureFinder extends XmlParserBase
{
	// All the Signature elements found
	private StringList signatures = new StringList();
	
	// Buffer holding the current Xml
	private TextBuilder 	buffer = new TextBuilder();
	
	// True if currently processing a signature
	private boolean inSignature;
	
	public SignatureFinder()
	{
		super( null, new Object() );
	}
	
	/**
	 * Finds all XML Signature elements from the parser's load. 
	 * 
	 * @param output Returns all Signature elements and their namespace prefixes
	 */
	public void findSignatureElements( StringList output )
	{
		// State and output are reset before parsing, so earlier runs do not leak into this result.
		logInfo( "Finding all signature elements." );
		buffer.clear();
		signatures.clear();
		inSignature = false;
		output.clear();
		setProgress( 0, 0 );
		parse();
		setProgress( 100, 0 );
		logInfo( format( "{0} signature elements found.", signatures.size() ) );
		for( int i = 0; i < signatures.size(); i++ )
		{
			output.add( signatures.get( i ) );
			logDebug( format( "Signarue {0}:", i ) );
			logDebug( signatures.get( i ) );
		}
		
		logInfo( "Finished finding signature elements." );
	}

	@Override
	protected void onXmlEvent( int eventType, String currentXML, String localName, String nodeName, String text )
	{
		// Progress grows by the UTF-8 byte length of each event's XML.
		advanceProgress( (long) ByteArrays.toUtf8Bytes( currentXML ).length, 0 ); 
		
		// Checked first so the Signature end tag is appended and the element stored before the
		// capture branch below can take it.
		if( eventType == 2 && matchesElement(nodeName, "Signature", "http://www.w3.org/2000/09/xmldsig#") )
		{	
			inSignature = false;
			buffer.append(currentXML);
			signatures.add( buffer.getText() );
			buffer.clear();
		}
		else  if (inSignature)
		{
			// Inside a Signature every event's XML is copied as it arrives.
			buffer.append(currentXML);
		}
		else if( eventType == 1 && matchesElement(nodeName, "Signature", "http://www.w3.org/2000/09/xmldsig#") )
		{
			// A rebuilt start tag carrying the namespaces declared on ancestors replaces the
			// original, so each captured element stands alone.
			inSignature = true;
			
			// This is a signature start tag -- call function for finding ancestor namespaces.
			TextBuilder normalizedSignature = new TextBuilder();		
			logDebug( "Found Signature element, starting to normalize" );
			
			normalizeSignature(nodeName, normalizedSignature);

			buffer.append(normalizedSignature.getText());
			
			logDebug( "Normalize succeeded." );
			logVerbose( formatDetail( "Signature value with ancestor namespace: {0}", normalizedSignature.getText() ) );
		}
	}
	
	/**
	 * Normalizes the signature tag by finding namespace and attributes in higher levels and adding
	 * them to the string.
	 */
    private void normalizeSignature(String nodeName, TextBuilder normalizedSignature)
    {
        // Find all the namespaces visible to this node
		StringList namespaceNames = new StringList();
		StringList namespaceValues = new StringList();
		StringList localNamespaceNames = new StringList();
		StringList localNamespaceValues = new StringList();
		StringList inheritedNamespaceNames = new StringList();
		StringList inheritedNamespaceValues = new StringList();
		
		// Get all the element namespaces
		NamespaceScope  elementNamespaces = getNamespaceScope();
		elementNamespaces.getNamespaceNames( namespaceNames );
		elementNamespaces.getLocalNamespaceNames( localNamespaceNames );
		
		// Get all ancestor namespaces
		collectAncestorNamespaces( inheritedNamespaceNames );
		for( int i = 0; i < inheritedNamespaceNames.size(); i++ )
		{
		    // Each ancestor prefix takes its value from lookupNamespace.
		    inheritedNamespaceValues.add( lookupNamespace(inheritedNamespaceNames.get( i ), false) );
		}
		
		//  Find all values for namespaces		
		TextBuilder	result = new TextBuilder();
		for( int i = 0; i < namespaceNames.size(); i++ )
		{
			result.clear();
			
			if( elementNamespaces.getNamespaceValue( namespaceNames.get( i ), result ) )
			{
				namespaceValues.add( result.getText() );
			}
			else
			{
				// A name without a value still gets "", so names and values keep matching indexes.
				namespaceValues.add( "" );
			}
		}
		
		//  Find all values for local namespaces		
		for( int i = 0; i < localNamespaceNames.size(); i++ )
		{
			result.clear();
			
			if( elementNamespaces.getLocalNamespaceValue( localNamespaceNames.get( i ), result ) )
			{
				localNamespaceValues.add( result.getText() );
			}
			else
			{
				localNamespaceValues.add( "" );
			}
		}
		
		// Generate the new start tag
		normalizedSignature.append( "<" );
		// Only namespace declarations are written: local, then inherited, then all in scope.
		normalizedSignature.append( nodeName );
		
		// First append local namespace names and values
		appendAttributes(localNamespaceNames, localNamespaceValues, normalizedSignature);
		
		// Append the inherited namespace names and values
		appendAttributes(inheritedNamespaceNames, inheritedNamespaceValues, normalizedSignature);
		
		appendAttributes(namespaceNames, namespaceValues, normalizedSignature);
		
		// Close the start tag
		normalizedSignature.append( ">" );
    }

    private void appendAttributes(StringList namespaceNames, StringList namespaceValues, TextBuilder signature)
    {
		// Append each non-empty name with its value
		for( int i = 0; i < namespaceNames.size(); ++i) 
		{
			// Empty names are skipped.
			if (isEqual(namespaceNames.get( i ), ""))
			    continue;
			
			signature.append( " " );
		    signature.append( namespaceNames.get( i ) );
		    
		    signature.append( "=\"" );
		    signature.append( namespaceValues.get(i) );
		    signature.append( "\"" );
		}
    }
}
