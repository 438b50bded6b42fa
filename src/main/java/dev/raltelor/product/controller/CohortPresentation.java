/*
 * Turns a CohortInspectionView into an ordered list of display lines. Keyed lines go through the
 * nested Text helper, which adds the "raltelor.cohort." prefix and calls the supplied translate
 * function with the arguments. Hashes, diagnostics and errors skip translation and are appended to
 * the same list, so their position is fixed by the order of the calls.
 */
package dev.raltelor.product.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

public final class CohortPresentation {
    private CohortPresentation(){}
    /**
     * Builds lines in a fixed order. Keyed lines are translated under "raltelor.cohort." while
     * hashes, diagnostics and errors are added verbatim after safeText.
     */
    public static List<String> paragraphs(CohortInspectionView view, BiFunction<String,Object[],String> translate){
        ArrayList<String> result=new ArrayList<>(); var t=new Text(result,translate);
        // The status key is lower-cased with Locale.ROOT, so STATIC_PAIR_VALIDATED always becomes
        // "status.static_pair_validated", whatever the default locale is.
        t.add("warning"); t.add("data"); t.add("limits"); t.add("status."+view.status().name().toLowerCase(Locale.ROOT));
        t.add("selection",view.inputs().size());
        // Each input yields a translated line followed by its hash line, and the hash line shows
        // "?" when no fingerprint was recorded.
        for(var input:view.inputs()){t.add("input",input.artifactId(),safe(input.path().toString()),safe(input.observedIdentity()));result.add("SHA-256: "+input.sha256().map(CohortPresentation::safe).orElse("?"));}
        t.add("runtime",view.runtimeModId(),view.runtimeVersion());
        for(var source:view.sources()){t.add("source",safe(source.artifactId()),safe(source.modId()),safe(source.version()),source.classes());t.add(source.linkageChecked()?"linkage_checked":"linkage_not_checked");for(var dependency:source.dependencies())t.add("dependency",safe(dependency.modId()),safe(dependency.range()),dependency.mandatory(),safe(dependency.side()),safe(dependency.ordering()));}
        for(var candidate:view.candidates()){t.add("candidate",safe(candidate.artifactId()),safe(candidate.modId()),candidate.bytes());result.add("SHA-256: "+safe(candidate.sha256()));}
        for(var diagnostic:view.diagnostics()){result.add(safe(diagnostic.artifactId())+" "+safe(diagnostic.code())+": "+safe(diagnostic.message()));result.add(safe(diagnostic.remediation()));}
        // The omitted line appears only when the view dropped diagnostics beyond its cap.
        if(view.omittedDiagnostics()>0)t.add("omitted",view.omittedDiagnostics());
        view.error().ifPresent(error->{result.add(safe(error.code())+": "+safe(error.message()));result.add(safe(error.remediation()));});
        // Gate lines use the composition namespace, not the cohort prefix, and take no arguments;
        // NATIVE_COMPARISON_PENDING, for example, becomes
        // "raltelor.composition.gate.native_comparison_pending".
        t.add("gates");view.remainingGates().forEach(g->result.add(translate.apply("raltelor.composition.gate."+g.name().toLowerCase(Locale.ROOT),new Object[0])));
        // The report hint is added even when the view has no report path.
        view.report().ifPresent(p->t.add("report",safe(p.toString()))); t.add("report_hint");
        // Callers get an unmodifiable copy, so they cannot change the line order.
        return List.copyOf(result);
    }
    private static String safe(String value){return ConversionController.safeText(value);}
    /**
     * Collects translated lines into the shared list, so keyed and verbatim lines interleave in
     * call order.
     */
    private record Text(List<String> lines, BiFunction<String,Object[],String> translate){void add(String key,Object...args){lines.add(translate.apply("raltelor.cohort."+key,args));}}
}
