/*
 * Converts benchmark quotes between the Benchmark model, which holds update times as Instant, and
 * BenchmarkTO, which holds them as OffsetDateTime. Prices, yields and the CUSIP are copied as they
 * are, and null times stay null in both directions.
 */
package com.garnenex.commons.dto;

import com.garnenex.commons.model.Benchmark;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class BenchmarkDTO
    {
    public static
    BenchmarkTO translate(Benchmark benchmark) throws DTOException {
        // The BenchmarkTO constructor throws IllegalArgumentException when the CUSIP is null, and
        // that exception is not turned into a DTOException.
        BenchmarkTO benchmarkTO = new BenchmarkTO(benchmark.getCusip());
        benchmarkTO.setAskPrice(benchmark.getAskPrice());
        benchmarkTO.setAskYield(benchmark.getAskYield());
        Instant instant = benchmark.getAskUpdateDateTime();
        OffsetDateTime offsetDateTime;
        try {
            // Every instant is fixed at UTC, so 08:00 UTC comes out as 08:00Z. atOffset throws
            // DateTimeException only when the result exceeds the range an OffsetDateTime supports,
            // and that exception is rewrapped with the field name and value.
            offsetDateTime = instant == null ? null : instant.atOffset(ZoneOffset.UTC);
        } catch (DateTimeException e) {
            throw new DTOException(String.format("Failure to translate '%s' field 'askUpdateDateTime' (%s)",
                benchmark.getClass().getSimpleName(),
                instant),
                e);
        }
        benchmarkTO.setAskUpdateDateTime(offsetDateTime);

        benchmarkTO.setBidPrice(benchmark.getBidPrice());
        benchmarkTO.setBidYield(benchmark.getBidYield());
        instant = benchmark.getBidUpdateDateTime();
        try {
            offsetDateTime = instant == null ? null : instant.atOffset(ZoneOffset.UTC);
        } catch (DateTimeException e) {
            throw new DTOException(String.format("Failure to translate '%s' field 'bidUpdateDateTime' (%s)",
                benchmark.getClass().getSimpleName(),
                instant),
                e);
        }
        benchmarkTO.setBidUpdateDateTime(offsetDateTime);

        return benchmarkTO;
    }

    public static
    Benchmark translate(BenchmarkTO benchmarkTO) {
        Benchmark benchmark = new Benchmark(benchmarkTO.getCusip());
        benchmark.setAskPrice(benchmarkTO.getAskPrice());
        benchmark.setAskYield(benchmarkTO.getAskYield());
        OffsetDateTime offsetDateTime = benchmarkTO.getAskUpdateDateTime();
        // toInstant keeps the moment and drops the offset. A value of 10:00+02:00 becomes the
        // instant 08:00Z, and translating it back yields 08:00Z, not the original offset.
        Instant instant = offsetDateTime == null ? null : offsetDateTime.toInstant();
        benchmark.setAskUpdateDateTime(instant);

        benchmark.setBidPrice(benchmarkTO.getBidPrice());
        benchmark.setBidYield(benchmarkTO.getBidYield());
        offsetDateTime = benchmarkTO.getBidUpdateDateTime();
        instant = offsetDateTime == null ? null : offsetDateTime.toInstant();
        benchmark.setBidUpdateDateTime(instant);

        return benchmark;
    }
    }
