/*
 * Persisted form of a factor summary: it carries the fields of FactorSummaryData plus createTime,
 * which MongoSummaryDao.save stamps before upserting.
 */
package com.valdanix.dsms.persist.mongo.model;

import com.valdanix.platform.dsms.dto.FactorSummaryData;
import com.valdanix.platform.dsms.dto.SummaryData;

public class SummaryDataModel extends FactorSummaryData {

        private Long createTime;

        public SummaryDataModel() { }

        /**
         * Copies the eight summary fields; createTime stays null for the caller to set.
         */
        public SummaryDataModel(FactorSummaryData factorSummaryData) {

            this.setDeviceCode(factorSummaryData.getDeviceCode());
            this.setDeviceType(factorSummaryData.getDeviceType());
            this.setMax(factorSummaryData.getMax());
            this.setMin(factorSummaryData.getMin());
            this.setCount(factorSummaryData.getCount());
            this.setFactorCode(factorSummaryData.getFactorCode());
            this.setValue(factorSummaryData.getValue());
            this.setDatetime(factorSummaryData.getDatetime());
        }

        public Long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        /**
         * Returns this same object typed as SummaryData, without copying, so later changes to it
         * show through.
         */
        public SummaryData toSummaryData() {

            return this;
        }
}
