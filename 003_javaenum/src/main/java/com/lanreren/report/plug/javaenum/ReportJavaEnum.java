package com.lanreren.report.plug.javaenum;

import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.shared.RequirementAttribute;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Modifier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Report on database of the requirements, for developers
 */
public final class ReportJavaEnum extends ReportAbstract2 {

	private static final String VERSION_DSL = "versionDsl";
	private static final String	SEP		= ": ";
	private static final String	TAG_EI	= "</i><br>\n";
	private static final String	TAG_EB	= "</b><br>\n";
	private static final String	TAG_I	= "<i>";
	private static final String	TAG_B	= "<b>";
	
	public ReportJavaEnum(@NonNull ReportContext context) {
		super(context);
	}

	/** {@inheritDoc} */
	@Override
	public void build(Output pRequirements, File pReportFile)
			throws IOException {
		// pReportFile
		// must always start with a letter or $ or _;
		// can be Unicode letters, digits, $ or
		// _(whatever the language of the reportPath)
		// must not be SourceVersion.isKeyword(name)
		String baseName = FilenameUtils.getBaseName(pReportFile.getPath());
		// Asserts run only with -ea. The rule is really kept by getReportFile, which replaces
		// every non-alphanumeric character with '_'.
		assert !baseName.contains(".") : "report name shall be cleaned by calling code";
		assert !baseName.contains("-") : "report name shall be cleaned by calling code";
		// The file base name becomes the public enum name, so the type and file names match as
		// Java requires.
		TypeSpec.Builder builder = TypeSpec.enumBuilder( baseName)
				.addModifiers(Modifier.PUBLIC);
		builder.addJavadoc(RepMes.getString("commonreport.GENERATED_BY"));
		// This placeholder constant always comes first. Like every constant, it passes one "$S"
		// string to the constructor added below.
		builder.addEnumConstant(RepMes.getString("commonreport.value.TBD"),
				TypeSpec.anonymousClassBuilder(
						"$S",
						RepMes.getString("commonreport.value.NA"))
						.addAnnotation(Deprecated.class)
						.addJavadoc(
								TAG_B
										+ RepMes.getString("ReportJavaEnum.TOBEDEFINED")
										+ "</b>\n"
										+ "@deprecated "
										+ RepMes.getString("ReportJavaEnum.TOEDEFINEDDESC"))
						.build());
		// One constant per filtered requirement, in iteration order. IDs that map to the same
		// name, such as "REQ-1" and "REQ.1", give REQ_1 and REQ_1_.
		Set<String> names = new HashSet<>(Set.of(RepMes.getString("commonreport.value.TBD")));
		for (Requirement r : pRequirements.getFilteredRequirements(false)) {
			TypeSpec.Builder build = TypeSpec.anonymousClassBuilder(
					"$S",
					r.getVersionOrPrint());
			StringBuilder doc = new StringBuilder();
			// Fails fast with NullPointerException when a requirement has no status.
			@NonNull REQSTATUS errorStatus = Objects.requireNonNull(r.getErrorStatus());
			// Deleted requirements stay in the enum as deprecated constants, so existing
			// references still compile, with a warning.
			if (errorStatus.equals(REQSTATUS.DELETED)
					|| errorStatus.equals(REQSTATUS.DELETED_COVERED_ERROR)) {
				build = build.addAnnotation(Deprecated.class);
				doc.append("@deprecated ").append("Requirement has been deleted")
						.append("<br>\n");
			}
			doc.append(TAG_B).append(r.getID()).append(' ')
					.append(r.getTitle()).append(TAG_EB);
			doc.append(TAG_I).append(RepMes.getString("commonreport.field.STATUS")).append(SEP)
					.append(errorStatus.title()).append(TAG_EI);
			doc//
					.append(TAG_I)//
					.append(RepMes.getString("commonreport.field.VERSION"))//
					.append(SEP)//
					.append(r.getVersion())//
					.append(TAG_EI);
			doc//
					.append(TAG_I)//
					.append(RepMes.getString("commonreport.field.FOOTPRINT"))//
					.append(SEP)//
					.append(r.getComputed().getFootPrint())//
					.append(TAG_EI);
			doc
					.append(TAG_I)//
					.append(RepMes.getString("commonreport.field.FILE"))//
					.append(SEP)//
					.append(this.context.project().toRelativePath(
							r.getFirstStatementFilePath()))//
					.append(TAG_EI);
			for (RequirementAttribute tag : this.context.customStatementTags()) {
				String tagValue = r.getTagByID(tag.getName());
				doc//
						.append(TAG_I)//
						.append(tag.getName())//
						.append(SEP)//
						.append(tagValue)//
						.append(TAG_EI);
			}
			doc.append("<hr>\n");
			doc.append(r.getText()).append("<br>\n");
			// "$L" inserts the text literally. Used as the format string, any '$' in requirement
			// text would be read as a javapoet placeholder.
			build.addJavadoc("$L", doc.toString());
			String id = toValidJavaName(r.getID());
			// A name already taken gets "_" appended until it is free, so no requirement is lost.
			while (!names.add(id)) {
				id += "_";
			}
			builder.addEnumConstant(id, build.build());
		}
		// Field, constructor and getter hold the string each constant passes, i.e.
		// getVersionOrPrint() of its requirement.
		builder.addField(String.class, VERSION_DSL,
				Modifier.PRIVATE, Modifier.FINAL)//
				.addMethod(MethodSpec.constructorBuilder()
						.addParameter(String.class, VERSION_DSL)//
						.addStatement("this.$N = $N", VERSION_DSL, VERSION_DSL)//
						.build())
				.addMethod(MethodSpec.methodBuilder("getVersionDsl")//
						.addModifiers(Modifier.PUBLIC)//
						.returns(String.class)//
						.addStatement("return $N", VERSION_DSL)//
						.build());
		// The package is always "requirements", whatever folder the file is written to.
		JavaFile javaFile = JavaFile.builder("requirements", builder.build()).build();
		OutputStream os = new FileOutputStream(pReportFile);
		// The charset is explicit so non-ASCII names and Javadoc do not depend on the platform
		// default. close also flushes the output.
		PrintWriter lPrintStream = new PrintWriter(new OutputStreamWriter(os,
				"UTF-8"));
		javaFile.writeTo(lPrintStream);
		lPrintStream.close();
		// The writer hides its write errors, those of close included, so they are only found here.
		if (lPrintStream.checkError()) {
			throw new IOException("Cannot write the report " + pReportFile);
		}
	}

	/**
	 * Maps an ID to a Java identifier. Examples: "REQ-12.a" gives REQ_12_a, "1.0" gives _1_0, "é"
	 * gives e, "class" gives _class. Throws on null or empty input.
	 */
	private static String toValidJavaName(String rawName) {
		if (rawName == null || rawName.isEmpty()) {
			throw new IllegalArgumentException(
					"rawName must not be null or empty");
		}

		// Decompose accents and remove diacritics
		String normalized = Normalizer.normalize(rawName, Normalizer.Form.NFD);
		// remove combining marks
		normalized = normalized.replaceAll("\\p{M}+", "");

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < normalized.length(); i++) {
			char ch = normalized.charAt(i);
			// A digit is a valid part but not a valid start, so "9x" becomes "_9x". Any other bad
			// first character becomes '_'.
			if (i == 0) {
				if (Character.isJavaIdentifierStart(ch)) {
					sb.append(ch);
				} else if (Character.isJavaIdentifierPart(ch)) {
					// if start is bad but part is OK, prefix underscore and
					// append
					sb.append('_').append(ch);
				} else {
					sb.append('_');
				}
			} else {
				if (Character.isJavaIdentifierPart(ch)) {
					sb.append(ch);
				} else {
					sb.append('_');
				}
			}
		}

		// The id is empty only when rawName held nothing but combining marks.
		String id = sb.toString();

		// ensure not empty and valid identifier
		if (id.isEmpty() || !SourceVersion.isIdentifier(id)
				|| SourceVersion.isKeyword(id)) {
			// add prefix to avoid keywords or starting with illegal char
			id = "_" + id;
		}

		// final sanity: ensure it's a Java identifier
		if (!SourceVersion.isName(id)) {
			// fallback (very unlikely)
			throw new IllegalStateException(
					"Unable to build Java name for: " + rawName);
		}

		return id;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull String getSuffix() {
		return ".java";
	}

	/**
	 * Obtain the report file as a function of the specified report file path
	 * prefix.
	 * @param defaultName default name for the report if a simple folder was
	 *        specified.
	 * @return A valid report filepath. <br>
	 *         Subclass must append the right suffix if relevant. <br>
	 *         If the lReportFile specified in the app configuration includes a
	 *         suffix, that one will be replaced by the suffix of the file
	 *         produced.
	 * @throws IOException on any error.
	 */
	@Override
	public File getReportFile(@NonNull String defaultName) throws IOException {
		File lReportFile = super.getReportFile(defaultName);
		// convert report name to java valid variable names
		String reportName = FilenameUtils.getBaseName(lReportFile.getPath());
		// Accented letters are replaced too. "my-report.v2.html" has base name "my-report.v2",
		// which gives my_report_v2.
		reportName = reportName.replaceAll("[^A-Za-z0-9]", "_");
		// A leading digit gets '_' first: "1req" becomes "_1req". An empty base name makes
		// substring throw.
		if (StringUtils.isNumeric(reportName.substring(0, 1))) {
				reportName = "_" + reportName;
		}
		// Any suffix in the configured path is dropped and replaced by ".java".
		return new File(lReportFile.getParentFile(),
				reportName + getSuffix());
	}

}
