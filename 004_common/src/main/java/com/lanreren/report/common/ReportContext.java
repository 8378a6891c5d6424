package com.lanreren.report.common;

import com.lanreren.shared.ApplicationInfo;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.RequirementAttribute;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/** Immutable input for a report generation attempt. */
@NullMarked
public record ReportContext(LanrerenProject project,
                             List<? extends @NonNull RequirementAttribute> customStatementTags,
                             List<? extends @NonNull RequirementAttribute> customCoverageTags,
                             ApplicationInfo application,
                             String statementSyntaxPreview,
                             String coverageSyntaxPreview,
                             String positionFilters) {}
