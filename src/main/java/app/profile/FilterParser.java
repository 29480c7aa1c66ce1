/*
 * Turns an SQMFilters XML document into a list of SqmRecordFilter objects, each holding rules,
 * their conditions and per-xpath native element filters. processXml receives one parser event at a
 * time and builds the tree by remembering the last record, rule and native element it opened. A
 * Record tag appends a new record, a Rule tag attaches a new rule to the current record or native
 * element, condition tags attach to the current rule, and a closing Value tag sets that rule's
 * value. Elements must therefore arrive nested in document order, because each step writes into
 * the object opened before it.
 */
package app.profile;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.sqm3.ConnectionInitiatedCondition;
import app.sqm3.DirectoryCondition;
import app.sqm3.EqualsCondition;
import app.sqm3.FilterCondition;
import app.sqm3.FilterRule;
import app.sqm3.NativeDataFilter;
import app.sqm3.NeverSatisfiedCondition;
import app.sqm3.SqmFilterUtil.FilterAction;
import app.sqm3.SqmRecordFilter;

/**
 * SQMFilters XML parser to get all filter records with rules and conditions.
 * Native elements are parsed as well; custom elements are matched but ignored.
 *
 */
public class FilterParser extends XmlParserBase {
	/**
	 * Each path lists the element names from the root to one target. The native variants repeat
	 * the rule paths one level deeper, under NativeElements/Element.
	 */
	private final String[] recordPath = { "SQMFilters", "Records", "Record" };
	private final String[] rulePath = { "SQMFilters", "Records", "Record",
			"Rules", "Rule" };
	private final String[] ruleValuePath = { "SQMFilters", "Records",
			"Record", "Rules", "Rule", "Value" };
	private final String[] connectionTypePath = { "SQMFilters", "Records",
			"Record", "Rules", "Rule", "Conditions", "ConnectionType" };
	private final String[] provisionerTypePath = { "SQMFilters", "Records",
			"Record", "Rules", "Rule", "Conditions", "ProvisionerType" };
	private final String[] mediaTypePath = { "SQMFilters", "Records",
			"Record", "Rules", "Rule", "Conditions", "MediaType" };
	private final String[] applicationTypePath = { "SQMFilters", "Records",
			"Record", "Rules", "Rule", "Conditions", "ApplicationType" };
	private final String[] nativeElementPath = { "SQMFilters", "Records",
			"Record", "NativeElements", "Element" };
	private final String[] nativeRulePath = { "SQMFilters", "Records",
			"Record", "NativeElements", "Element", "Rules", "Rule" };
	private final String[] nativeRuleValuePath = { "SQMFilters", "Records",
			"Record", "NativeElements", "Element", "Rules", "Rule", "Value" };
	private final String[] nativeConnectionTypePath = { "SQMFilters",
			"Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "ConnectionType" };
	private final String[] nativeProvisionerTypePath = { "SQMFilters",
			"Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "ProvisionerType" };
	private final String[] nativeMediaTypePath = { "SQMFilters",
			"Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "MediaType" };
	private final String[] nativeApplicationTypePath = { "SQMFilters",
			"Records", "Record", "NativeElements", "Element", "Rules", "Rule",
			"Conditions", "ApplicationType" };
	private final String[] customElementPath = { "SQMFilters", "Records",
			"Record", "CustomElements", "Element", "Rules", "Rule" };
	private final String[] customRuleValuePath = { "SQMFilters", "Records",
			"Record", "CustomElements", "Element", "Rules", "Rule", "Value" };
	public static final FileNameWithExtension sourceTag = new FileNameWithExtension("SQMFilters", "XML");
	/**
	 * These fields hold the most recently opened record, rule and native element. Closing tags
	 * never reset them, so a child always attaches to the last parent of its kind that was seen.
	 */
	private SqmRecordFilter currentRecord;
	private FilterRule currentRule;
	private NativeDataFilter currentNativeElement;
	/**
	 * Scratch holder that is reused for each attribute or text value as it is read.
	 */
	private String currentValue;

	/**
	 * Holds the records in document order; clearFilterRecord replaces the list with null.
	 */
	private ArrayList<SqmRecordFilter> filterRecords = new ArrayList<SqmRecordFilter>();

	/**
	 * Matching ignores case, so "Discard" and "REPLACE" both map to their enum values, and any
	 * other text gives null.
	 */
	private  FilterAction parseAction(String filterAction) {
		// A missing "type" attribute makes filterAction null, which matches no action name
		// below.
		if (FilterAction.discard.toString().equalsIgnoreCase(filterAction)) {
			return FilterAction.discard;
		}
		if (FilterAction.replace.toString().equalsIgnoreCase(filterAction)) {
			return FilterAction.replace;
		}
		return null;
	}

	/**
	 * Starts a new current rule from the Rule tag's type, visibility and dataSource attributes,
	 * storing null for any attribute that is absent. The caller then attaches the rule to the
	 * record or to the native element.
	 */
	private void readRule(XmlPullParser parser) {
		currentRule = new FilterRule();
		currentValue = getAttributeValue(parser, "type");
		currentRule.setType(parseAction(currentValue));
		currentValue = getAttributeValue(parser, "visibility");
		currentRule.setVisibility(currentValue);
		currentValue = getAttributeValue(parser,
				"dataSource");
		currentRule.setDataSource(currentValue);
	}

	private String getAttributeValue(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	/**
	 * Drops the list itself instead of emptying it, so getFilterRecords returns null afterwards.
	 */
	public void clearFilterRecord() {
		filterRecords = null;
	}

	public ArrayList<SqmRecordFilter> getFilterRecords() {
		return filterRecords;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		int event = parser.getEventType();
		switch (event) {
		case XmlPullParser.START_TAG:
			// The record is appended before its attributes are read, so a record with no type or
			// collect attribute still ends up in the list.
			if (isCurrentPath(recordPath)) {
				currentRecord = new SqmRecordFilter();
				filterRecords.add(currentRecord);
				currentValue = getAttributeValue(parser, "type");
				currentRecord.setType(currentValue);
				currentValue = getAttributeValue(parser, "collect");
				currentRecord.setCollect(currentValue);
			} else if (isCurrentPath(rulePath)) {
				readRule(parser);
				currentRecord.addRule(currentRule);
			} else if (isCurrentPath(connectionTypePath)
					|| isCurrentPath(nativeConnectionTypePath)) {
				// Record-level and native condition tags share one branch per kind, and both add
				// to currentRule, which is whichever rule was opened last.
				currentValue = getAttributeValue(parser,
						"value");
				// Each condition kind maps to its own class: ConnectionType to
				// ConnectionInitiatedCondition, ApplicationType to NeverSatisfiedCondition,
				// MediaType to EqualsCondition and ProvisionerType to DirectoryCondition. Each
				// takes the tag's value attribute.
				FilterCondition connection = new ConnectionInitiatedCondition();
				connection.setConditionValue(currentValue);
				currentRule.addConditions(connection);
			} else if (isCurrentPath(applicationTypePath)
					|| isCurrentPath(nativeApplicationTypePath)) {
				currentValue = getAttributeValue(parser,
						"value");
				FilterCondition application = new NeverSatisfiedCondition();
				application.setConditionValue(currentValue);
				currentRule.addConditions(application);
			} else if (isCurrentPath(mediaTypePath)
					|| isCurrentPath(nativeMediaTypePath)) {
				currentValue = getAttributeValue(parser,
						"value");
				FilterCondition media = new EqualsCondition();
				media.setConditionValue(currentValue);
				currentRule.addConditions(media);
			} else if (isCurrentPath(provisionerTypePath)
					|| isCurrentPath(nativeProvisionerTypePath)) {
				currentValue = getAttributeValue(parser,
						"value");
				FilterCondition directory = new DirectoryCondition();
				directory.setConditionValue(currentValue);
				currentRule.addConditions(directory);
			} else if (isCurrentPath(nativeElementPath)) {
				currentNativeElement = new NativeDataFilter();
				currentRecord.addNativeElements(currentNativeElement);
				currentValue = getAttributeValue(parser, "xpath");
				currentNativeElement.setXpath(currentValue);
			} else if (isCurrentPath(nativeRulePath)) {
				readRule(parser);
				currentNativeElement.addRule(currentRule);
			} else if (isCurrentPath(customElementPath)) {
			} else if (isCurrentPath(customRuleValuePath)) {
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(ruleValuePath)
					|| isCurrentPath(nativeRuleValuePath)) {
				// A rule's value comes from element text, which is read when Value closes. It goes
				// to the rule opened most recently, whether that rule is record-level or native.
				currentValue = getText();
				currentRule.setValue(currentValue);
			}
			break;
		}
		// Returns true for every event, including the types this switch ignores.
		return true;
	}

}
